// Stand-in for Amazon Redshift's JDBC driver, which the cluster has on its classpath: it takes the job's
// jdbc:redshift:// URLs and hands them on to the PostgreSQL JDBC driver, as PostgreSQL stands in for Redshift here.
package com.amazon.redshift.jdbc42

import java.sql.{Connection, DriverPropertyInfo}
import java.util.Properties
import java.util.logging.Logger

class Driver extends java.sql.Driver {
  private val postgres = new org.postgresql.Driver

  private def toPostgres(url: String) = "jdbc:postgresql:" + url.stripPrefix("jdbc:redshift:")

  override def acceptsURL(url: String): Boolean = url != null && url.startsWith("jdbc:redshift:")

  override def connect(url: String, info: Properties): Connection =
    if (acceptsURL(url)) postgres.connect(toPostgres(url), info) else null

  override def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] =
    postgres.getPropertyInfo(toPostgres(url), info)

  override def getMajorVersion: Int = postgres.getMajorVersion

  override def getMinorVersion: Int = postgres.getMinorVersion

  override def jdbcCompliant(): Boolean = false

  override def getParentLogger: Logger = postgres.getParentLogger
}
