package com.welbenex.ecc;

/**
 The management interface of {@link RAC}: the web application registers RAC as the standard MBean
 <code>com.welbenex.ecc:type=RAC</code>, whose operations are those of {@link IRAC}.
 */
public interface RACMBean extends IRAC {
}
