package com.wn.retail.jpos113;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * Creates the device services for the JavaPOS config loader: the serviceClass
 * of the jpos.xml entry, through its no-argument constructor.
 */
public class WNServiceInstanceFactory implements JposServiceInstanceFactory {

  public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
    Object serviceClass = entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME);
    try {
      return (JposServiceInstance) Class.forName(String.valueOf(serviceClass)).newInstance();
    } catch (Exception e) {
      throw new JposException(JposConst.JPOS_E_NOSERVICE,
          "cannot create service " + serviceClass + " for " + logicalName, e);
    }
  }
}
