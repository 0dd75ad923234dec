/*
 * Empty class with no fields, constructors or methods.
 */
package io.milerix.saas.ingestion.core.job.controller.driver;

public class Driver {
}
