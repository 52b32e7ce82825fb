/*
 * Joins the organization, contract and report routes under their path prefixes and serves them at
 * the host and port read from configuration.
 */
package ru.elrolia.sbrf

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import com.typesafe.config.ConfigFactory
import ru.elrolia.sbrf.routes._

object WebServer {
  val route: Route =
    pathPrefix("organizations") {
      Organizations.query ~ Organizations.create
    } ~ pathPrefix("contracts") {
      // pathEndOrSingleSlash limits create to the bare /contracts path; other requests fall
      // through ~ to the upload and order routes.
      Contracts.query ~ pathEndOrSingleSlash(Contracts.create) ~ Files.upload ~ Orders.query
    } ~ pathPrefix("reports") {
      Reports.clearing
    }

  def main(args: Array[String]): Unit = {
    val config = ConfigFactory.load()
    val host = config.getString("http.host")
    val port = config.getInt("http.port")
    implicit val system: ActorSystem = Files.system
    Http().newServerAt(host, port).bind(route).foreach(_ => println(s"listening on http://$host:$port"))(system.dispatcher)
  }
}
