// Stand-in for the OEM (CData) Redshift connector plug-in: the core's OEM resolver as is; the source record names the JDBC driver and URL.
package io.milerix.connectors.oem.cdata.redshift.classresolver;

import io.milerix.saas.ingestion.core.connectors.oem.classresolver.AbstractOEMClassResolver;

public class ClassResolver extends AbstractOEMClassResolver {
}
