/*
 * Maps an ingestion source or an export target to the fully qualified name of a connector resolver
 * class, then builds an instance of that class by reflection. For ingestion,
 * getClassResolver(Source, boolean) turns the source's type string into a SourceType, takes its
 * SourceSubType from CoreHelper, and picks a class name from the sub-type lookup map; a
 * GENERIC_JDBC source type overrides the sub-type. It can then load the dependency jars listed for
 * that sub-type through CrawlHelper, and it instantiates the class through its public no-argument
 * constructor. Export resolution follows the same name-then-reflect path, keyed by an ExportTarget
 * parsed from a string. Both lookup maps are rebuilt as new HashMaps on every call, so the class
 * keeps no mutable state beyond its constants and logger. Unsupported types and reflection
 * failures come back to the caller as IWException.
 */
package io.milerix.saas.ingestion.core.job.utils;

import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.utils.SourceSubType;
import io.milerix.saas.ingestion.core.job.export.controller.classreslover.AbstractExportClassResolver;
import io.milerix.saas.ingestion.core.job.export.utils.ExportTarget;
import io.milerix.saas.ingestion.core.job.ingest.controller.classresolver.AbstractClassResolver;
import io.milerix.saas.ingestion.core.job.ingest.utils.CrawlHelper;
import io.milerix.saas.ingestion.core.job.ingest.utils.SourceType;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.pojo.Source;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;
import org.apache.log4j.Logger;

/**
 * Has only static members and is used without an instance. Connector classes are named by strings
 * and loaded with Class.forName, so the connector modules are not compile-time dependencies of
 * this class. A wrong name shows up only at runtime, when a job asks for that connector.
 */
public class ClassResolverFactory {
    /**
     * Each ingestion constant is a binary class name passed to Class.forName by
     * getAbstractClassResolver. It has to name a public class with a public no-argument
     * constructor that extends AbstractClassResolver. A missing class or constructor becomes an
     * IWException, and a class of the wrong type ends in a ClassCastException from the cast there.
     */
    public static final String CSV_CLASS_RESOLVER                               = "io.milerix.connectors.files.csv.classresolver.ClassResolver";
    public static final String JSON_CLASS_RESOLVER                              = "io.milerix.connectors.files.json.classresolver.ClassResolver";
    public static final String KAFKA_CLASS_RESOLVER                             = "io.milerix.connectors.streaming.kafka.classresolver.ClassResolver";
    public static final String NETEZZA_CLASS_RESOLVER                           = "io.milerix.connectors.rdbms.netezza.classresolver.ClassResolver";
    public static final String ORACLE_CLASS_RESOLVER                            = "io.milerix.connectors.rdbms.oracle.classresolver.ClassResolver";
    public static final String ORACLEV2_CLASS_RESOLVER                          = "io.milerix.connectors.rdbms.oraclev2.classresolver.ClassResolver";
    public static final String PARQUET_CLASS_RESOLVER                           = "io.milerix.connectors.files.parquet.classresolver.ClassResolver";
    public static final String POSTGRESQL_CLASS_RESOLVER                        = "io.milerix.connectors.rdbms.postgresql.classresolver.ClassResolver";
    public static final String SALESFORCE_CLASS_RESOLVER                        = "io.milerix.connectors.crms.sfdc.classresolver.ClassResolver";
    public static final String SQLSERVER_CLASS_RESOLVER                         = "io.milerix.connectors.rdbms.sqlserver.classresolver.ClassResolver";
    public static final String TERADATA_CLASS_RESOLVER                          = "io.milerix.connectors.rdbms.teradata.classresolver.ClassResolver";
    /**
     * Not placed in the sub-type map. getClassResolver returns it directly whenever the parsed
     * SourceType is GENERIC_JDBC, whatever sub-type the source reports, including a null sub-type.
     */
    public static final String GENERICJDBC_CLASS_RESOLVER                       = "io.milerix.connectors.rdbms.genericjdbc.classresolver.ClassResolver";
    public static final String DB2_LUW_CLASS_RESOLVER                           = "io.milerix.connectors.rdbms.db2_luw.classresolver.ClassResolver";
    public static final String DB2_ZOS_CLASS_RESOLVER                           = "io.milerix.connectors.rdbms.db2_zos.classresolver.ClassResolver";
    /**
     * Holds the same string as HIVE_CLASS_RESOLVER, so the DELTATABLES and HIVECRAWL sub-types
     * instantiate one and the same class. getConnectorDependencies also lists "hivecrawl" as the
     * dependency for DELTATABLES.
     */
    public static final String DELTA_CLASS_RESOLVER                             = "io.milerix.connectors.rdbms.hivecrawl.classresolver.ClassResolver";
    public static final String MYSQL_CLASS_RESOLVER                             = "io.milerix.connectors.rdbms.mysql.classresolver.ClassResolver";
    /**
     * Selected for the CONFLUENT_CLOUD sub-type. When dependency loading is requested, that
     * sub-type also triggers loading of "json" and then "kafka" before this class is looked up.
     */
    public static final String CONFLUENT_KAFKA_CLASS_RESOLVER                   = "io.milerix.connectors.streaming.confluent.kafka.classresolver.ClassResolver";


    /**
     * Reached through the HIVECRAWL key in getClassResolverMap. Because its value equals
     * DELTA_CLASS_RESOLVER, renaming the class behind one of the two constants also changes what
     * the other sub-type gets.
     */
    public static final String HIVE_CLASS_RESOLVER                              = "io.milerix.connectors.rdbms.hivecrawl.classresolver.ClassResolver";
    // OEM
    public static final String ACCESS_CLASS_RESOLVER                            = "io.milerix.connectors.oem.cdata.access.classresolver.ClassResolver";
    /**
     * The constants in this group share one package prefix and differ only in the segment before
     * ".classresolver". Adding a connector takes three matching pieces: a constant here, a
     * SourceSubType value, and a put in getClassResolverMap. Without the put the sub-type is
     * rejected as unsupported even though the constant exists.
     */
    public static final String AMAZONATHENA_CLASS_RESOLVER                      = "io.milerix.connectors.oem.cdata.amazonathena.classresolver.ClassResolver";
    public static final String APACHEHIVE_CLASS_RESOLVER                        = "io.milerix.connectors.oem.cdata.apachehive.classresolver.ClassResolver";
    public static final String CASSANDRA_CLASS_RESOLVER                         = "io.milerix.connectors.oem.cdata.cassandra.classresolver.ClassResolver";
    public static final String COSMOSDB_CLASS_RESOLVER                          = "io.milerix.connectors.oem.cdata.cosmosdb.classresolver.ClassResolver";
    public static final String COUCHBASE_CLASS_RESOLVER                         = "io.milerix.connectors.oem.cdata.couchbase.classresolver.ClassResolver";
    public static final String D365BUSINESSCENTRAL_CLASS_RESOLVER               = "io.milerix.connectors.oem.cdata.d365businesscentral.classresolver.ClassResolver";
    public static final String D365FINOP_CLASS_RESOLVER                         = "io.milerix.connectors.oem.cdata.d365finop.classresolver.ClassResolver";
    public static final String D365SALES_CLASS_RESOLVER                         = "io.milerix.connectors.oem.cdata.d365sales.classresolver.ClassResolver";
    public static final String DYNAMICSCRM_CLASS_RESOLVER                       = "io.milerix.connectors.oem.cdata.dynamicscrm.classresolver.ClassResolver";
    public static final String DYNAMICSNAV_CLASS_RESOLVER                       = "io.milerix.connectors.oem.cdata.dynamicsnav.classresolver.ClassResolver";
    public static final String ELASTICSEARCH_CLASS_RESOLVER                     = "io.milerix.connectors.oem.cdata.elasticsearch.classresolver.ClassResolver";
    public static final String EXCEL_CLASS_RESOLVER                             = "io.milerix.connectors.oem.cdata.excel.classresolver.ClassResolver";
    public static final String FACEBOOK_CLASS_RESOLVER                          = "io.milerix.connectors.oem.cdata.facebook.classresolver.ClassResolver";
    public static final String GITHUB_CLASS_RESOLVER                            = "io.milerix.connectors.oem.cdata.github.classresolver.ClassResolver";
    public static final String GOOGLEADSMANAGER_CLASS_RESOLVER                  = "io.milerix.connectors.oem.cdata.googleadsmanager.classresolver.ClassResolver";
    public static final String GOOGLEANALYTICS_CLASS_RESOLVER                   = "io.milerix.connectors.oem.cdata.googleanalytics.classresolver.ClassResolver";
    public static final String GOOGLEBIGQUERY_CLASS_RESOLVER                    = "io.milerix.connectors.oem.cdata.googlebigquery.classresolver.ClassResolver";
    public static final String HUBSPOT_CLASS_RESOLVER                           = "io.milerix.connectors.oem.cdata.hubspot.classresolver.ClassResolver";
    public static final String JIRA_CLASS_RESOLVER                              = "io.milerix.connectors.oem.cdata.jira.classresolver.ClassResolver";
    public static final String LDAP_CLASS_RESOLVER                              = "io.milerix.connectors.oem.cdata.ldap.classresolver.ClassResolver";
    public static final String MAGENTO_CLASS_RESOLVER                           = "io.milerix.connectors.oem.cdata.magento.classresolver.ClassResolver";
    public static final String MARKETO_CLASS_RESOLVER                           = "io.milerix.connectors.oem.cdata.marketo.classresolver.ClassResolver";
    public static final String MONGODB_CLASS_RESOLVER                           = "io.milerix.connectors.oem.cdata.mongodb.classresolver.ClassResolver";
    public static final String NETSUITE_CLASS_RESOLVER                          = "io.milerix.connectors.oem.cdata.netsuite.classresolver.ClassResolver";
    public static final String ODATA_CLASS_RESOLVER                             = "io.milerix.connectors.oem.cdata.odata.classresolver.ClassResolver";
    public static final String ORACLEELOQUA_CLASS_RESOLVER                      = "io.milerix.connectors.oem.cdata.oracleeloqua.classresolver.ClassResolver";
    public static final String QUICKBOOKS_CLASS_RESOLVER                        = "io.milerix.connectors.oem.cdata.quickbooks.classresolver.ClassResolver";
    public static final String QUICKBOOKSONLINE_CLASS_RESOLVER                  = "io.milerix.connectors.oem.cdata.quickbooksonline.classresolver.ClassResolver";
    public static final String REST_CLASS_RESOLVER                              = "io.milerix.connectors.oem.cdata.restapi.classresolver.ClassResolver";
    public static final String SAGE50UK_CLASS_RESOLVER                          = "io.milerix.connectors.oem.cdata.sage50uk.classresolver.ClassResolver";
    public static final String SAGEINTACCT_CLASS_RESOLVER                       = "io.milerix.connectors.oem.cdata.sageintacct.classresolver.ClassResolver";
    public static final String SAPERP_CLASS_RESOLVER                            = "io.milerix.connectors.oem.cdata.saperp.classresolver.ClassResolver";
    public static final String SAPHANA_CLASS_RESOLVER                           = "io.milerix.connectors.oem.cdata.saphana.classresolver.ClassResolver";
    public static final String SAPHYBRISC4C_CLASS_RESOLVER                      = "io.milerix.connectors.oem.cdata.saphybrisc4c.classresolver.ClassResolver";
    public static final String SERVICENOW_CLASS_RESOLVER                        = "io.milerix.connectors.oem.cdata.servicenow.classresolver.ClassResolver";
    public static final String SFMARKETINGCLOUD_CLASS_RESOLVER                  = "io.milerix.connectors.oem.cdata.sfmarketingcloud.classresolver.ClassResolver";
    public static final String SHAREPOINT_CLASS_RESOLVER                        = "io.milerix.connectors.oem.cdata.sharepoint.classresolver.ClassResolver";
    public static final String SHOPIFY_CLASS_RESOLVER                           = "io.milerix.connectors.oem.cdata.shopify.classresolver.ClassResolver";
    public static final String SMARTSHEET_CLASS_RESOLVER                        = "io.milerix.connectors.oem.cdata.smartsheet.classresolver.ClassResolver";
    public static final String SNOWFLAKE_CLASS_RESOLVER                         = "io.milerix.connectors.oem.cdata.snowflake.classresolver.ClassResolver";
    public static final String SPLUNK_CLASS_RESOLVER                            = "io.milerix.connectors.oem.cdata.splunk.classresolver.ClassResolver";
    public static final String SUGARCRM_CLASS_RESOLVER                          = "io.milerix.connectors.oem.cdata.sugarcrm.classresolver.ClassResolver";
    public static final String TWITTER_CLASS_RESOLVER                           = "io.milerix.connectors.oem.cdata.twitter.classresolver.ClassResolver";
    public static final String XERO_CLASS_RESOLVER                              = "io.milerix.connectors.oem.cdata.xero.classresolver.ClassResolver";
    public static final String ZENDESK_CLASS_RESOLVER                           = "io.milerix.connectors.oem.cdata.zendesk.classresolver.ClassResolver";
    public static final String ZOHOCRM_CLASS_RESOLVER                           = "io.milerix.connectors.oem.cdata.zohocrm.classresolver.ClassResolver";

    // New OEM cdata sources
    public static final String AAS_CLASS_RESOLVER                               = "io.milerix.connectors.oem.cdata.aas.classresolver.ClassResolver";
    /**
     * Follows the same naming pattern as the group above and is registered the same way in
     * getClassResolverMap. The order of declarations and puts carries no meaning, because lookups
     * go through a HashMap keyed by SourceSubType.
     */
    public static final String ACTCRM_CLASS_RESOLVER                            = "io.milerix.connectors.oem.cdata.actcrm.classresolver.ClassResolver";
    public static final String ACTIVEDIRECTORY_CLASS_RESOLVER                   = "io.milerix.connectors.oem.cdata.activedirectory.classresolver.ClassResolver";
    public static final String ACTON_CLASS_RESOLVER                             = "io.milerix.connectors.oem.cdata.acton.classresolver.ClassResolver";
    public static final String ACUMATICA_CLASS_RESOLVER                         = "io.milerix.connectors.oem.cdata.acumatica.classresolver.ClassResolver";
    public static final String ADOBEANALYTICS_CLASS_RESOLVER                    = "io.milerix.connectors.oem.cdata.adobeanalytics.classresolver.ClassResolver";
    public static final String AIRTABLE_CLASS_RESOLVER                          = "io.milerix.connectors.oem.cdata.airtable.classresolver.ClassResolver";
    public static final String ALFRESCO_CLASS_RESOLVER                          = "io.milerix.connectors.oem.cdata.alfresco.classresolver.ClassResolver";
    public static final String AMAZONDYNAMODB_CLASS_RESOLVER                    = "io.milerix.connectors.oem.cdata.amazondynamodb.classresolver.ClassResolver";
    public static final String AMAZONMARKETPLACE_CLASS_RESOLVER                 = "io.milerix.connectors.oem.cdata.amazonmarketplace.classresolver.ClassResolver";
    public static final String ASANA_CLASS_RESOLVER                             = "io.milerix.connectors.oem.cdata.asana.classresolver.ClassResolver";
    public static final String AUTHORIZENET_CLASS_RESOLVER                      = "io.milerix.connectors.oem.cdata.authorizenet.classresolver.ClassResolver";
    public static final String AVALARA_CLASS_RESOLVER                           = "io.milerix.connectors.oem.cdata.avalara.classresolver.ClassResolver";
    public static final String AWSDATAMANAGEMENT_CLASS_RESOLVER                 = "io.milerix.connectors.oem.cdata.awsdatamanagement.classresolver.ClassResolver";
    public static final String AZUREDATAMANAGEMENT_CLASS_RESOLVER               = "io.milerix.connectors.oem.cdata.azuredatamanagement.classresolver.ClassResolver";
    public static final String AZURETABLES_CLASS_RESOLVER                       = "io.milerix.connectors.oem.cdata.azuretables.classresolver.ClassResolver";
    public static final String BASECAMP_CLASS_RESOLVER                          = "io.milerix.connectors.oem.cdata.basecamp.classresolver.ClassResolver";
    public static final String BIGCOMMERCE_CLASS_RESOLVER                       = "io.milerix.connectors.oem.cdata.bigcommerce.classresolver.ClassResolver";
    public static final String BING_CLASS_RESOLVER                              = "io.milerix.connectors.oem.cdata.bing.classresolver.ClassResolver";
    public static final String BINGADS_CLASS_RESOLVER                           = "io.milerix.connectors.oem.cdata.bingads.classresolver.ClassResolver";
    public static final String BOX_CLASS_RESOLVER                               = "io.milerix.connectors.oem.cdata.box.classresolver.ClassResolver";
    public static final String BUGZILLA_CLASS_RESOLVER                          = "io.milerix.connectors.oem.cdata.bugzilla.classresolver.ClassResolver";
    public static final String BULLHORNCRM_CLASS_RESOLVER                       = "io.milerix.connectors.oem.cdata.bullhorncrm.classresolver.ClassResolver";
    public static final String CDS_CLASS_RESOLVER                               = "io.milerix.connectors.oem.cdata.cds.classresolver.ClassResolver";
    public static final String CONFLUENCE_CLASS_RESOLVER                        = "io.milerix.connectors.oem.cdata.confluence.classresolver.ClassResolver";
    public static final String DATAROBOT_CLASS_RESOLVER                         = "io.milerix.connectors.oem.cdata.datarobot.classresolver.ClassResolver";
    public static final String DIGITALOCEAN_CLASS_RESOLVER                      = "io.milerix.connectors.oem.cdata.digitalocean.classresolver.ClassResolver";
    public static final String DOCUSIGN_CLASS_RESOLVER                          = "io.milerix.connectors.oem.cdata.docusign.classresolver.ClassResolver";
    public static final String DROPBOX_CLASS_RESOLVER                           = "io.milerix.connectors.oem.cdata.dropbox.classresolver.ClassResolver";
    public static final String DYNAMICSGP_CLASS_RESOLVER                        = "io.milerix.connectors.oem.cdata.dynamicsgp.classresolver.ClassResolver";
    public static final String EBAY_CLASS_RESOLVER                              = "io.milerix.connectors.oem.cdata.ebay.classresolver.ClassResolver";
    public static final String EDGARONLINE_CLASS_RESOLVER                       = "io.milerix.connectors.oem.cdata.edgaronline.classresolver.ClassResolver";
    public static final String EMAIL_CLASS_RESOLVER                             = "io.milerix.connectors.oem.cdata.email.classresolver.ClassResolver";
    public static final String EPICORERP_CLASS_RESOLVER                         = "io.milerix.connectors.oem.cdata.epicorerp.classresolver.ClassResolver";
    public static final String EVERNOTE_CLASS_RESOLVER                          = "io.milerix.connectors.oem.cdata.evernote.classresolver.ClassResolver";
    public static final String EXACTONLINE_CLASS_RESOLVER                       = "io.milerix.connectors.oem.cdata.exactonline.classresolver.ClassResolver";
    public static final String EXCELONLINE_CLASS_RESOLVER                       = "io.milerix.connectors.oem.cdata.excelonline.classresolver.ClassResolver";
    public static final String EXCELSERVICES_CLASS_RESOLVER                     = "io.milerix.connectors.oem.cdata.excelservices.classresolver.ClassResolver";
    public static final String EXCHANGE_CLASS_RESOLVER                          = "io.milerix.connectors.oem.cdata.exchange.classresolver.ClassResolver";
    public static final String FACEBOOKADS_CLASS_RESOLVER                       = "io.milerix.connectors.oem.cdata.facebookads.classresolver.ClassResolver";
    public static final String FEDEX_CLASS_RESOLVER                             = "io.milerix.connectors.oem.cdata.fedex.classresolver.ClassResolver";
    public static final String FINANCIALEDGENXT_CLASS_RESOLVER                  = "io.milerix.connectors.oem.cdata.financialedgenxt.classresolver.ClassResolver";
    public static final String FINANCIALFORCE_CLASS_RESOLVER                    = "io.milerix.connectors.oem.cdata.financialforce.classresolver.ClassResolver";
    public static final String FRESHBOOKS_CLASS_RESOLVER                        = "io.milerix.connectors.oem.cdata.freshbooks.classresolver.ClassResolver";
    public static final String FRESHDESK_CLASS_RESOLVER                         = "io.milerix.connectors.oem.cdata.freshdesk.classresolver.ClassResolver";
    public static final String FTP_CLASS_RESOLVER                               = "io.milerix.connectors.oem.cdata.ftp.classresolver.ClassResolver";
    public static final String GMAIL_CLASS_RESOLVER                             = "io.milerix.connectors.oem.cdata.gmail.classresolver.ClassResolver";
    public static final String GOOGLECALENDAR_CLASS_RESOLVER                    = "io.milerix.connectors.oem.cdata.googlecalendar.classresolver.ClassResolver";
    public static final String GOOGLECM_CLASS_RESOLVER                          = "io.milerix.connectors.oem.cdata.googlecm.classresolver.ClassResolver";
    public static final String GOOGLECONTACTS_CLASS_RESOLVER                    = "io.milerix.connectors.oem.cdata.googlecontacts.classresolver.ClassResolver";
    public static final String GOOGLEDIRECTORY_CLASS_RESOLVER                   = "io.milerix.connectors.oem.cdata.googledirectory.classresolver.ClassResolver";
    public static final String GOOGLEDRIVE_CLASS_RESOLVER                       = "io.milerix.connectors.oem.cdata.googledrive.classresolver.ClassResolver";
    public static final String GOOGLESEARCH_CLASS_RESOLVER                      = "io.milerix.connectors.oem.cdata.googlesearch.classresolver.ClassResolver";
    public static final String GOOGLESHEETS_CLASS_RESOLVER                      = "io.milerix.connectors.oem.cdata.googlesheets.classresolver.ClassResolver";
    public static final String HDFS_CLASS_RESOLVER                              = "io.milerix.connectors.oem.cdata.hdfs.classresolver.ClassResolver";
    public static final String HIGHRISE_CLASS_RESOLVER                          = "io.milerix.connectors.oem.cdata.highrise.classresolver.ClassResolver";
    public static final String HPCC_CLASS_RESOLVER                              = "io.milerix.connectors.oem.cdata.hpcc.classresolver.ClassResolver";
    public static final String IBMCLOUDOBJECTSTORAGE_CLASS_RESOLVER             = "io.milerix.connectors.oem.cdata.ibmcloudobjectstorage.classresolver.ClassResolver";
    public static final String IBMCLOUDSQLQUERY_CLASS_RESOLVER                  = "io.milerix.connectors.oem.cdata.ibmcloudsqlquery.classresolver.ClassResolver";
    public static final String INSTAGRAM_CLASS_RESOLVER                         = "io.milerix.connectors.oem.cdata.instagram.classresolver.ClassResolver";
    public static final String KINTONE_CLASS_RESOLVER                           = "io.milerix.connectors.oem.cdata.kintone.classresolver.ClassResolver";
    public static final String LINKEDIN_CLASS_RESOLVER                          = "io.milerix.connectors.oem.cdata.linkedin.classresolver.ClassResolver";
    public static final String LINKEDINADS_CLASS_RESOLVER                       = "io.milerix.connectors.oem.cdata.linkedinads.classresolver.ClassResolver";
    public static final String MAILCHIMP_CLASS_RESOLVER                         = "io.milerix.connectors.oem.cdata.mailchimp.classresolver.ClassResolver";
    public static final String MARKLOGIC_CLASS_RESOLVER                         = "io.milerix.connectors.oem.cdata.marklogic.classresolver.ClassResolver";
    public static final String MICROSOFTPLANNER_CLASS_RESOLVER                  = "io.milerix.connectors.oem.cdata.microsoftplanner.classresolver.ClassResolver";
    public static final String MICROSOFTPROJECT_CLASS_RESOLVER                  = "io.milerix.connectors.oem.cdata.microsoftproject.classresolver.ClassResolver";
    public static final String MSTEAMS_CLASS_RESOLVER                           = "io.milerix.connectors.oem.cdata.msteams.classresolver.ClassResolver";
    public static final String MYOB_CLASS_RESOLVER                              = "io.milerix.connectors.oem.cdata.myob.classresolver.ClassResolver";
    public static final String ODOO_CLASS_RESOLVER                              = "io.milerix.connectors.oem.cdata.odoo.classresolver.ClassResolver";
    public static final String OFFICE365_CLASS_RESOLVER                         = "io.milerix.connectors.oem.cdata.office365.classresolver.ClassResolver";
    public static final String ONEDRIVE_CLASS_RESOLVER                          = "io.milerix.connectors.oem.cdata.onedrive.classresolver.ClassResolver";
    public static final String ONENOTE_CLASS_RESOLVER                           = "io.milerix.connectors.oem.cdata.onenote.classresolver.ClassResolver";
    public static final String OPENEXCHANGERATES_CLASS_RESOLVER                 = "io.milerix.connectors.oem.cdata.openexchangerates.classresolver.ClassResolver";
    public static final String ORACLESALESCLOUD_CLASS_RESOLVER                  = "io.milerix.connectors.oem.cdata.oraclesalescloud.classresolver.ClassResolver";
    public static final String PAYPAL_CLASS_RESOLVER                            = "io.milerix.connectors.oem.cdata.paypal.classresolver.ClassResolver";
    public static final String PINTEREST_CLASS_RESOLVER                         = "io.milerix.connectors.oem.cdata.pinterest.classresolver.ClassResolver";
    public static final String PRESTO_CLASS_RESOLVER                            = "io.milerix.connectors.oem.cdata.presto.classresolver.ClassResolver";
    public static final String QUANDL_CLASS_RESOLVER                            = "io.milerix.connectors.oem.cdata.quandl.classresolver.ClassResolver";
    public static final String QUICKBASE_CLASS_RESOLVER                         = "io.milerix.connectors.oem.cdata.quickbase.classresolver.ClassResolver";
    public static final String QUICKBOOKSPOS_CLASS_RESOLVER                     = "io.milerix.connectors.oem.cdata.quickbookspos.classresolver.ClassResolver";
    public static final String RECKON_CLASS_RESOLVER                            = "io.milerix.connectors.oem.cdata.reckon.classresolver.ClassResolver";
    public static final String REDIS_CLASS_RESOLVER                             = "io.milerix.connectors.oem.cdata.redis.classresolver.ClassResolver";
    public static final String REDSHIFT_CLASS_RESOLVER                          = "io.milerix.connectors.oem.cdata.redshift.classresolver.ClassResolver";
    public static final String RSS_CLASS_RESOLVER                               = "io.milerix.connectors.oem.cdata.rss.classresolver.ClassResolver";
    public static final String SAGE200_CLASS_RESOLVER                           = "io.milerix.connectors.oem.cdata.sage200.classresolver.ClassResolver";
    public static final String SAGE300_CLASS_RESOLVER                           = "io.milerix.connectors.oem.cdata.sage300.classresolver.ClassResolver";
    public static final String SALESFORCECHATTER_CLASS_RESOLVER                 = "io.milerix.connectors.oem.cdata.salesforcechatter.classresolver.ClassResolver";
    public static final String SALESFORCEPARDOT_CLASS_RESOLVER                  = "io.milerix.connectors.oem.cdata.salesforcepardot.classresolver.ClassResolver";
    public static final String SAPBUSINESSONE_CLASS_RESOLVER                    = "io.milerix.connectors.oem.cdata.sapbusinessone.classresolver.ClassResolver";
    public static final String SAPBUSINESSONEDI_CLASS_RESOLVER                  = "io.milerix.connectors.oem.cdata.sapbusinessonedi.classresolver.ClassResolver";
    public static final String SAPBYDESIGN_CLASS_RESOLVER                       = "io.milerix.connectors.oem.cdata.sapbydesign.classresolver.ClassResolver";
    public static final String SAPCONCUR_CLASS_RESOLVER                         = "io.milerix.connectors.oem.cdata.sapconcur.classresolver.ClassResolver";
    public static final String SAPFIELDGLASS_CLASS_RESOLVER                     = "io.milerix.connectors.oem.cdata.sapfieldglass.classresolver.ClassResolver";
    public static final String SAPGATEWAY_CLASS_RESOLVER                        = "io.milerix.connectors.oem.cdata.sapgateway.classresolver.ClassResolver";
    public static final String SAPSUCCESSFACTORS_CLASS_RESOLVER                 = "io.milerix.connectors.oem.cdata.sapsuccessfactors.classresolver.ClassResolver";
    public static final String SENDGRID_CLASS_RESOLVER                          = "io.milerix.connectors.oem.cdata.sendgrid.classresolver.ClassResolver";
    public static final String SFEINSTEINANALYTICS_CLASS_RESOLVER               = "io.milerix.connectors.oem.cdata.sfeinsteinanalytics.classresolver.ClassResolver";
    public static final String SLACK_CLASS_RESOLVER                             = "io.milerix.connectors.oem.cdata.slack.classresolver.ClassResolver";
    public static final String SQUARE_CLASS_RESOLVER                            = "io.milerix.connectors.oem.cdata.square.classresolver.ClassResolver";
    public static final String SSAS_CLASS_RESOLVER                              = "io.milerix.connectors.oem.cdata.ssas.classresolver.ClassResolver";
    public static final String STREAK_CLASS_RESOLVER                            = "io.milerix.connectors.oem.cdata.streak.classresolver.ClassResolver";
    public static final String STRIPE_CLASS_RESOLVER                            = "io.milerix.connectors.oem.cdata.stripe.classresolver.ClassResolver";
    public static final String SUITECRM_CLASS_RESOLVER                          = "io.milerix.connectors.oem.cdata.suitecrm.classresolver.ClassResolver";
    public static final String SURVEYMONKEY_CLASS_RESOLVER                      = "io.milerix.connectors.oem.cdata.surveymonkey.classresolver.ClassResolver";
    public static final String SYBASEIQ_CLASS_RESOLVER                          = "io.milerix.connectors.oem.cdata.sybaseiq.classresolver.ClassResolver";
    public static final String TALLY_CLASS_RESOLVER                             = "io.milerix.connectors.oem.cdata.tally.classresolver.ClassResolver";
    public static final String TAXJAR_CLASS_RESOLVER                            = "io.milerix.connectors.oem.cdata.taxjar.classresolver.ClassResolver";
    public static final String TRELLO_CLASS_RESOLVER                            = "io.milerix.connectors.oem.cdata.trello.classresolver.ClassResolver";
    public static final String TSHEETS_CLASS_RESOLVER                           = "io.milerix.connectors.oem.cdata.tsheets.classresolver.ClassResolver";
    public static final String TWILIO_CLASS_RESOLVER                            = "io.milerix.connectors.oem.cdata.twilio.classresolver.ClassResolver";
    public static final String TWITTERADS_CLASS_RESOLVER                        = "io.milerix.connectors.oem.cdata.twitterads.classresolver.ClassResolver";
    public static final String UPS_CLASS_RESOLVER                               = "io.milerix.connectors.oem.cdata.ups.classresolver.ClassResolver";
    public static final String USPS_CLASS_RESOLVER                              = "io.milerix.connectors.oem.cdata.usps.classresolver.ClassResolver";
    public static final String VEEVAVAULT_CLASS_RESOLVER                        = "io.milerix.connectors.oem.cdata.veevavault.classresolver.ClassResolver";
    public static final String WASABI_CLASS_RESOLVER                            = "io.milerix.connectors.oem.cdata.wasabi.classresolver.ClassResolver";
    public static final String WOOCOMMERCE_CLASS_RESOLVER                       = "io.milerix.connectors.oem.cdata.woocommerce.classresolver.ClassResolver";
    public static final String WORDPRESS_CLASS_RESOLVER                         = "io.milerix.connectors.oem.cdata.wordpress.classresolver.ClassResolver";
    public static final String XBASE_CLASS_RESOLVER                             = "io.milerix.connectors.oem.cdata.xbase.classresolver.ClassResolver";
    public static final String XEROWORKFLOWMAX_CLASS_RESOLVER                   = "io.milerix.connectors.oem.cdata.xeroworkflowmax.classresolver.ClassResolver";
    public static final String YOUTUBEANALYTICS_CLASS_RESOLVER                  = "io.milerix.connectors.oem.cdata.youtubeanalytics.classresolver.ClassResolver";
    public static final String ZOHOBOOKS_CLASS_RESOLVER                         = "io.milerix.connectors.oem.cdata.zohobooks.classresolver.ClassResolver";


    // Export Connectors Class Resolvers
    public static final String EXPORT_BIGQUERY_CLASS_RESOLVER                   = "io.milerix.exportconnectors.bigquery.classresolver.ClassResolver";
    /**
     * Export constants name classes that must extend AbstractExportClassResolver and have a public
     * no-argument constructor. They are reached only through getExportClassResolverMap, keyed by
     * ExportTarget, and never through the ingestion sub-type map.
     */
    public static final String EXPORT_AZUREDW_CLASS_RESOLVER                    = "io.milerix.exportconnectors.azuredw.classresolver.ClassResolver";
    public static final String EXPORT_SNOWFLAKE_CLASS_RESOLVER                  = "io.milerix.exportconnectors.snowflake.classresolver.ClassResolver";
    public static final String EXPORT_COSMOSDB_CLASS_RESOLVER                   = "io.milerix.exportconnectors.cosmosdb.classresolver.ClassResolver";
    public static final String EXPORT_POSTGRES_CLASS_RESOLVER                   = "io.milerix.exportconnectors.postgres.classresolver.ClassResolver";
    public static final String EXPORT_DELIMITED_CLASS_RESOLVER                  = "io.milerix.exportconnectors.delimited.classresolver.ClassResolver";

    

    /**
     * Shared by both public entry points, which log each resolved class name at info level. The
     * reflection helpers log failures at error level before rethrowing them.
     */
    public static final Logger LOG = Logger.getLogger(ClassResolverFactory.class);

    /**
     * Returns a new resolver instance on every call; nothing is cached between calls. The
     * loadConnectorDependencies flag only controls whether sub-type dependency jars are loaded
     * before instantiation. Class-name resolution happens in every case and can throw IWException
     * for an unsupported source.
     */
    public static AbstractClassResolver getClassResolver(Source source, boolean loadConnectorDependencies) {
        // Stays null when the type string does not match any SourceType constant. In that case
        // resolution depends on the sub-type alone.
        SourceType sourceType = null;
        // getSourceType() must be non-null, since toUpperCase is called on it before the enum
        // check. Upper-casing lets lower or mixed case match: "generic_jdbc" becomes
        // "GENERIC_JDBC", isValidEnum returns true, and the next line yields
        // SourceType.GENERIC_JDBC. A string such as "foo" fails the exact-name check, and no
        // exception is raised here.
        if (EnumUtils.isValidEnum(SourceType.class, source.getSourceType().toUpperCase())) {
            // Safe to call valueOf at this point, because isValidEnum has just confirmed the
            // upper-cased name exists. Calling valueOf without that check would throw
            // IllegalArgumentException for unknown names.
            sourceType = Enum.valueOf(SourceType.class, source.getSourceType().toUpperCase());
        }
        // The class name is resolved before any dependency loading. An unsupported source
        // therefore throws IWException before a single jar is loaded. The sub-type comes from
        // CoreHelper and may be null, which the overload below handles.
        String className = getClassResolver(sourceType, CoreHelper.getSourceSubType(source));
        // Logged before dependencies are loaded and before reflection. The name therefore appears
        // in the log even when loading or instantiation later fails.
        LOG.info("Resolving connector class "+className);
        // Dependency jars are loaded before getAbstractClassResolver runs Class.forName. For
        // example, a TERADATA source with the flag set loads "csv" first and only then looks up
        // TERADATA_CLASS_RESOLVER. With the flag off, the same class name is looked up without
        // that step.
        if (loadConnectorDependencies) {
            // Returns an empty list for sub-types with no entry, so the loop in
            // loadConnectorDependencies does nothing for them.
            List<String> connectorDependencies = getConnectorDependencies(source);
            loadConnectorDependencies(connectorDependencies);
        }
        // Any ReflectiveOperationException surfaces as IWException with the original exception as
        // its cause.
        return getAbstractClassResolver(className);
    }

    /**
     * Accepts the target as a case-insensitive ExportTarget name. It throws IWException with the
     * same message whether the name is not an ExportTarget at all or is one that has no mapped
     * class. target must be non-null because toUpperCase is called on it.
     */
    public static AbstractExportClassResolver getExportClassResolver(String target, boolean loadConnectorDependecies) {
        String className = null;
        // Example: "snowflake" becomes "SNOWFLAKE", which matches ExportTarget.SNOWFLAKE.
        // "azure_sql_dw" becomes "AZURE_SQL_DW". A name that matches no constant goes to the else
        // branch and throws.
        if (EnumUtils.isValidEnum(ExportTarget.class, target.toUpperCase())) {
            ExportTarget exportTarget = Enum.valueOf(ExportTarget.class, target.toUpperCase());

            // Built afresh for this call, so changes to getExportClassResolverMap take effect
            // without any cache to clear.
            Map<ExportTarget,String> exportResolverMap = getExportClassResolverMap();
            // An ExportTarget constant that parses but was never put into the map lands in the
            // else branch below. Adding a new target therefore needs both the enum value and a map
            // entry.
            if(exportResolverMap.containsKey(exportTarget)) {
                className = exportResolverMap.get(exportTarget);
                LOG.info("Resolving connector class "+className);
                // Returns immediately with a new instance. The className local is only used for
                // logging and for this call.
                return getAbstractExportClassResolver(className);

            }
            else {
                // Uses the same message as the outer else. A caller reading the exception cannot
                // tell a mapped-but-missing target apart from an unknown name.
                throw new IWException("Export type is not supported");
            }
            
        }
        else {
            // Reached when the upper-cased string is not the name of any ExportTarget constant,
            // for example an empty string or a misspelling.
            throw new IWException("Export type is not supported");
        }
    }

    /**
     * Loads dependencies one by one in list order, for example "json" before "kafka" for
     * CONFLUENT_CLOUD. An empty list performs no calls. An exception thrown by
     * CrawlHelper.loadConnectorJars stops the loop, so later entries in the list are not loaded.
     */
    private static void loadConnectorDependencies(List<String> connectorDependencies) {
        for (String dependency : connectorDependencies) {
            CrawlHelper.loadConnectorJars(dependency);
        }
    }

    /**
     * Public, so callers can inspect the dependency names without loading them. The names are
     * plain strings handed to CrawlHelper.loadConnectorJars, and they mirror package segments of
     * the ingestion constants, such as "csv", "json", "kafka" and "hivecrawl".
     */
    public static List<String> getConnectorDependencies(Source source) {
        // Rebuilt on every call. Each value is wrapped in a new ArrayList, so the returned list is
        // a separate, resizable list that the caller may modify without touching any shared state.
        Map<SourceSubType, List<String>> connectorDependencies = new HashMap<>();
        connectorDependencies.put(SourceSubType.TERADATA,       new ArrayList<>(Arrays.asList("csv")));
        connectorDependencies.put(SourceSubType.KAFKA,          new ArrayList<>(Arrays.asList("json")));
        // List order is load order: "json" is loaded before "kafka" for CONFLUENT_CLOUD.
        connectorDependencies.put(SourceSubType.CONFLUENT_CLOUD,new ArrayList<>(Arrays.asList("json","kafka")));
        // DELTATABLES depends on "hivecrawl", the same package segment that its own resolver class
        // name lives under.
        connectorDependencies.put(SourceSubType.DELTATABLES,    new ArrayList<>(Arrays.asList("hivecrawl")));
        // Uses the same CoreHelper lookup as getClassResolver(Source, boolean), so dependencies
        // and class name are always derived from the same sub-type.
        SourceSubType sourceSubType = CoreHelper.getSourceSubType(source);
        // A null sub-type or one with no entry yields a new empty list, never null. For example,
        // KAFKA yields ["json"], while SQLSERVER, which has no entry, yields [].
        return (sourceSubType != null)? connectorDependencies.getOrDefault(sourceSubType, new ArrayList<>()) : new ArrayList<>();
    }

    /**
     * Maps a parsed source type and sub-type to a class name without instantiating anything.
     * Either argument may be null. The GENERIC_JDBC type takes precedence, and otherwise the
     * sub-type must be a key of getClassResolverMap.
     */
    public static String getClassResolver(SourceType sourceType, SourceSubType sourceSubType) {

        // The whole map is built even on the GENERIC_JDBC path that returns right after. Each call
        // pays the full construction cost.
        Map<SourceSubType, String> classResolverMap = getClassResolverMap();
        // A null sourceType, such as an unrecognised type string from the Source overload, skips
        // the override and goes straight to the sub-type lookup.
        if (sourceType != null) {
            // Checked before the sub-type map, so a GENERIC_JDBC source gets
            // GENERICJDBC_CLASS_RESOLVER even if its sub-type also has an entry of its own in the
            // map.
            if (sourceType.equals(SourceType.GENERIC_JDBC)) {
                return GENERICJDBC_CLASS_RESOLVER;
            }
        }
        // No null key is ever put, so a null sub-type fails containsKey and throws. For example,
        // sourceType null with sub-type JSON returns JSON_CLASS_RESOLVER, while sourceType null
        // with sub-type null ends in the exception below.
        if(classResolverMap.containsKey(sourceSubType)) {
            return classResolverMap.get(sourceSubType);
        }
        else {
            // Thrown for any non-GENERIC_JDBC source whose sub-type is null or has no entry. It is
            // thrown before the caller logs the name or loads dependencies.
            throw new IWException("Source type is not supported");
        }
    }

    /**
     * Returns a new map on every call, holding one class name per supported ExportTarget. A value
     * from getExportClassResolver that is missing here is treated as unsupported.
     */
    private static Map<ExportTarget, String> getExportClassResolverMap() {
        Map<ExportTarget, String> exportClassResolverMap = new HashMap<>();
        // Keys are ExportTarget constants, and the values are the export constants declared above.
        // A key added without a matching class on the runtime classpath fails later, during
        // reflection, as an IWException.
        exportClassResolverMap.put(ExportTarget.BIGQUERY,      EXPORT_BIGQUERY_CLASS_RESOLVER);
        exportClassResolverMap.put(ExportTarget.AZURE_SQL_DW,       EXPORT_AZUREDW_CLASS_RESOLVER);
        exportClassResolverMap.put(ExportTarget.SNOWFLAKE,          EXPORT_SNOWFLAKE_CLASS_RESOLVER);
        exportClassResolverMap.put(ExportTarget.COSMOS_DB,          EXPORT_COSMOSDB_CLASS_RESOLVER);
        exportClassResolverMap.put(ExportTarget.POSTGRES,           EXPORT_POSTGRES_CLASS_RESOLVER);
        exportClassResolverMap.put(ExportTarget.DELIMITED,          EXPORT_DELIMITED_CLASS_RESOLVER);


        // Handed to getExportClassResolver, which reads it once and discards it.
        return exportClassResolverMap;
    }
    
    // val source type in below map are from SourceSubType
    private static Map<SourceSubType, String> getClassResolverMap() {

        // A new HashMap is created on each call with nothing cached, so the lookup reflects
        // exactly the puts below. Each key appears once; a repeated put for the same key would
        // silently keep only the later value.
        Map<SourceSubType, String> classResolverMap = new HashMap<>();
        // The key and constant names differ here: the STRUCTURED sub-type resolves to
        // CSV_CLASS_RESOLVER. The map, not any naming convention, decides which class a sub-type
        // gets.
        classResolverMap.put(SourceSubType.STRUCTURED,CSV_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.JSON, JSON_CLASS_RESOLVER);
        // KAFKA resolves to its own resolver and also pulls in "json" through
        // getConnectorDependencies when dependency loading is on.
        classResolverMap.put(SourceSubType.KAFKA, KAFKA_CLASS_RESOLVER);
        // CONFLUENT_CLOUD has a resolver separate from KAFKA, but its dependency list includes
        // "kafka" as well as "json".
        classResolverMap.put(SourceSubType.CONFLUENT_CLOUD, CONFLUENT_KAFKA_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.NETEZZA, NETEZZA_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.ORACLE, ORACLE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.PARQUET, PARQUET_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.POSTGRESQL, POSTGRESQL_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SALESFORCE, SALESFORCE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SQLSERVER, SQLSERVER_CLASS_RESOLVER);
        // TERADATA is one of the sub-types with a dependency list; it loads "csv" before this
        // class is looked up.
        classResolverMap.put(SourceSubType.TERADATA, TERADATA_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.MYSQL, MYSQL_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.DB2_LUW, DB2_LUW_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.DB2_ZOS, DB2_ZOS_CLASS_RESOLVER);
        // DELTATABLES and HIVECRAWL on the next line map to equal strings. Both end up
        // instantiating the same class through Class.forName.
        classResolverMap.put(SourceSubType.DELTATABLES, DELTA_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.HIVECRAWL, HIVE_CLASS_RESOLVER);

        // OEM
        classResolverMap.put(SourceSubType.ACCESS, ACCESS_CLASS_RESOLVER);
        // These entries pair each sub-type with the constant of matching name. A sub-type missing
        // from this list is reported as unsupported by getClassResolver even if its constant is
        // declared above.
        classResolverMap.put(SourceSubType.AMAZONATHENA, AMAZONATHENA_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.APACHEHIVE, APACHEHIVE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.CASSANDRA, CASSANDRA_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.COSMOSDB, COSMOSDB_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.COUCHBASE, COUCHBASE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.D365BUSINESSCENTRAL, D365BUSINESSCENTRAL_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.D365FINOP, D365FINOP_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.D365SALES, D365SALES_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.DYNAMICSCRM, DYNAMICSCRM_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.DYNAMICSNAV, DYNAMICSNAV_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.ELASTICSEARCH, ELASTICSEARCH_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.EXCEL, EXCEL_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.FACEBOOK, FACEBOOK_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.GITHUB, GITHUB_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.GOOGLEADSMANAGER, GOOGLEADSMANAGER_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.GOOGLEANALYTICS, GOOGLEANALYTICS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.GOOGLEBIGQUERY, GOOGLEBIGQUERY_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.HUBSPOT, HUBSPOT_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.JIRA, JIRA_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.LDAP, LDAP_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.MAGENTO, MAGENTO_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.MARKETO, MARKETO_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.MONGODB, MONGODB_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.NETSUITE, NETSUITE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.ODATA, ODATA_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.ORACLEELOQUA, ORACLEELOQUA_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.QUICKBOOKS, QUICKBOOKS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.QUICKBOOKSONLINE, QUICKBOOKSONLINE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.REST, REST_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SAGE50UK, SAGE50UK_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SAGEINTACCT, SAGEINTACCT_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SAPERP, SAPERP_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SAPHANA, SAPHANA_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SAPHYBRISC4C, SAPHYBRISC4C_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SERVICENOW, SERVICENOW_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SFMARKETINGCLOUD, SFMARKETINGCLOUD_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SHAREPOINT, SHAREPOINT_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SHOPIFY, SHOPIFY_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SMARTSHEET, SMARTSHEET_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SNOWFLAKE, SNOWFLAKE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SPLUNK, SPLUNK_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SUGARCRM, SUGARCRM_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.TWITTER, TWITTER_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.XERO, XERO_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.ZENDESK, ZENDESK_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.ZOHOCRM, ZOHOCRM_CLASS_RESOLVER);

        // New OEM cdata sources
        classResolverMap.put(SourceSubType.AAS, AAS_CLASS_RESOLVER);
        // Same pairing as the group above. Entries are independent, so adding or removing one
        // affects only that sub-type.
        classResolverMap.put(SourceSubType.ACTCRM, ACTCRM_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.ACTIVEDIRECTORY, ACTIVEDIRECTORY_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.ACTON, ACTON_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.ACUMATICA, ACUMATICA_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.ADOBEANALYTICS, ADOBEANALYTICS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.AIRTABLE, AIRTABLE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.ALFRESCO, ALFRESCO_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.AMAZONDYNAMODB, AMAZONDYNAMODB_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.AMAZONMARKETPLACE, AMAZONMARKETPLACE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.ASANA, ASANA_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.AUTHORIZENET, AUTHORIZENET_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.AVALARA, AVALARA_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.AWSDATAMANAGEMENT, AWSDATAMANAGEMENT_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.AZUREDATAMANAGEMENT, AZUREDATAMANAGEMENT_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.AZURETABLES, AZURETABLES_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.BASECAMP, BASECAMP_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.BIGCOMMERCE, BIGCOMMERCE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.BING, BING_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.BINGADS, BINGADS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.BOX, BOX_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.BUGZILLA, BUGZILLA_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.BULLHORNCRM, BULLHORNCRM_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.CDS, CDS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.CONFLUENCE, CONFLUENCE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.DATAROBOT, DATAROBOT_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.DIGITALOCEAN, DIGITALOCEAN_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.DOCUSIGN, DOCUSIGN_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.DROPBOX, DROPBOX_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.DYNAMICSGP, DYNAMICSGP_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.EBAY, EBAY_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.EDGARONLINE, EDGARONLINE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.EMAIL, EMAIL_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.EPICORERP, EPICORERP_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.EVERNOTE, EVERNOTE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.EXACTONLINE, EXACTONLINE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.EXCELONLINE, EXCELONLINE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.EXCELSERVICES, EXCELSERVICES_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.EXCHANGE, EXCHANGE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.FACEBOOKADS, FACEBOOKADS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.FEDEX, FEDEX_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.FINANCIALEDGENXT, FINANCIALEDGENXT_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.FINANCIALFORCE, FINANCIALFORCE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.FRESHBOOKS, FRESHBOOKS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.FRESHDESK, FRESHDESK_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.FTP, FTP_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.GMAIL, GMAIL_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.GOOGLECALENDAR, GOOGLECALENDAR_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.GOOGLECM, GOOGLECM_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.GOOGLECONTACTS, GOOGLECONTACTS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.GOOGLEDIRECTORY, GOOGLEDIRECTORY_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.GOOGLEDRIVE, GOOGLEDRIVE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.GOOGLESEARCH, GOOGLESEARCH_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.GOOGLESHEETS, GOOGLESHEETS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.HDFS, HDFS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.HIGHRISE, HIGHRISE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.HPCC, HPCC_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.IBMCLOUDOBJECTSTORAGE, IBMCLOUDOBJECTSTORAGE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.IBMCLOUDSQLQUERY, IBMCLOUDSQLQUERY_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.INSTAGRAM, INSTAGRAM_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.KINTONE, KINTONE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.LINKEDIN, LINKEDIN_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.LINKEDINADS, LINKEDINADS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.MAILCHIMP, MAILCHIMP_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.MARKLOGIC, MARKLOGIC_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.MICROSOFTPLANNER, MICROSOFTPLANNER_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.MICROSOFTPROJECT, MICROSOFTPROJECT_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.MSTEAMS, MSTEAMS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.MYOB, MYOB_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.ODOO, ODOO_CLASS_RESOLVER);
        // ONEDRIVE is put before OFFICE365, unlike the declaration order above. HashMap ignores
        // insertion order, so this has no effect on lookups.
        classResolverMap.put(SourceSubType.ONEDRIVE, ONEDRIVE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.OFFICE365, OFFICE365_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.ONENOTE, ONENOTE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.OPENEXCHANGERATES, OPENEXCHANGERATES_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.ORACLESALESCLOUD, ORACLESALESCLOUD_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.PAYPAL, PAYPAL_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.PINTEREST, PINTEREST_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.PRESTO, PRESTO_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.QUANDL, QUANDL_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.QUICKBASE, QUICKBASE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.QUICKBOOKSPOS, QUICKBOOKSPOS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.RECKON, RECKON_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.REDIS, REDIS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.REDSHIFT, REDSHIFT_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.RSS, RSS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SAGE200, SAGE200_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SAGE300, SAGE300_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SALESFORCECHATTER, SALESFORCECHATTER_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SALESFORCEPARDOT, SALESFORCEPARDOT_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SAPBUSINESSONE, SAPBUSINESSONE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SAPBUSINESSONEDI, SAPBUSINESSONEDI_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SAPBYDESIGN, SAPBYDESIGN_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SAPCONCUR, SAPCONCUR_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SAPFIELDGLASS, SAPFIELDGLASS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SAPGATEWAY, SAPGATEWAY_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SAPSUCCESSFACTORS, SAPSUCCESSFACTORS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SENDGRID, SENDGRID_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SFEINSTEINANALYTICS, SFEINSTEINANALYTICS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SLACK, SLACK_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SQUARE, SQUARE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SSAS, SSAS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.STREAK, STREAK_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.STRIPE, STRIPE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SUITECRM, SUITECRM_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SURVEYMONKEY, SURVEYMONKEY_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.SYBASEIQ, SYBASEIQ_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.TALLY, TALLY_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.TRELLO, TRELLO_CLASS_RESOLVER);
        // TAXJAR follows TRELLO here, again out of declaration order, and again with no effect on
        // lookups.
        classResolverMap.put(SourceSubType.TAXJAR, TAXJAR_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.TSHEETS, TSHEETS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.TWILIO, TWILIO_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.TWITTERADS, TWITTERADS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.UPS, UPS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.USPS, USPS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.VEEVAVAULT, VEEVAVAULT_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.WASABI, WASABI_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.WOOCOMMERCE, WOOCOMMERCE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.WORDPRESS, WORDPRESS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.XBASE, XBASE_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.XEROWORKFLOWMAX, XEROWORKFLOWMAX_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.YOUTUBEANALYTICS, YOUTUBEANALYTICS_CLASS_RESOLVER);
        classResolverMap.put(SourceSubType.ZOHOBOOKS, ZOHOBOOKS_CLASS_RESOLVER);

        // Used only by getClassResolver(SourceType, SourceSubType), which reads one key and
        // discards the map.
        return classResolverMap;
    }

    /**
     * Creates the ingestion resolver by reflection. Class.forName here resolves through the class
     * loader that defined ClassResolverFactory and initializes the class, so any static
     * initializer in the connector runs on first use.
     */
    private static AbstractClassResolver getAbstractClassResolver(String className) {

        try {
            // Throws ClassNotFoundException when no class of that name can be found. It is caught
            // below as a ReflectiveOperationException.
            final Class connector = Class.forName(className);
            // Only a public no-argument constructor qualifies. Without one, NoSuchMethodException
            // is raised and wrapped in IWException.
            final Constructor constructor = connector.getConstructor();
            // An exception thrown inside the constructor arrives as InvocationTargetException and
            // is wrapped too. The cast is not covered by the catch: a class that does not extend
            // AbstractClassResolver throws ClassCastException straight to the caller.
            return (AbstractClassResolver) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            // Logs the exception before rethrowing it. Callers that log IWException as well will
            // record the failure twice.
            LOG.error(e);
            // Keeps the reflective exception as the cause, so the missing class or the constructor
            // failure stays visible in the stack trace.
            throw new IWException("Reflective Operation Exception", e);
        }
    }

    /**
     * Mirrors getAbstractClassResolver for export connectors. The only difference is the cast to
     * AbstractExportClassResolver, which likewise throws an uncaught ClassCastException when the
     * named class has another type.
     */
    private static AbstractExportClassResolver getAbstractExportClassResolver(String className) {

        try {
            // Resolves through the same class loader as the ingestion path and runs the
            // connector's static initialization on first use.
            final Class connector = Class.forName(className);
            // The export connector class also needs a public no-argument constructor. Otherwise
            // the lookup fails with NoSuchMethodException, which becomes an IWException.
            final Constructor constructor = connector.getConstructor();
            return (AbstractExportClassResolver) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            // Logs at error level before wrapping, the same as the ingestion helper.
            LOG.error(e);
            // Uses the same message as the ingestion helper, so the message alone does not show
            // whether an export or an ingestion connector failed; the cause does.
            throw new IWException("Reflective Operation Exception", e);
        }
    }
}
