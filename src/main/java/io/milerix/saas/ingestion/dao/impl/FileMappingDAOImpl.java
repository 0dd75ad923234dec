/*
 * Looks up one file mapping document in "file_mappings" by its id through DAOHelper.
 */
package io.milerix.saas.ingestion.dao.impl;

import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.pojo.FileMapping;

public class FileMappingDAOImpl {

  public static final String COLLECTION = "file_mappings";

  public FileMapping getFileMapping(String id) {
    return DAOHelper.findById(COLLECTION, id, FileMapping.class);
  }
}
