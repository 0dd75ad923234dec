package io.milerix.saas.ingestion.commons.services.metadb;

public class MetaDBServiceFactory {

  public static MetaDBService getMetaDBService() {
    return MetaDBServiceImpl.getInstance();
  }
}
