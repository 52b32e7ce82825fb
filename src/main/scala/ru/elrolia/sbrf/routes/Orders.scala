/*
 * Serves GET /<contractID>/orders by sending the query parameters as OrderQueryParams JSON,
 * together with the caller's Authorization header, to queryChainCodeByChannel as
 * "listOrdersWithParams". An OK reply body is read as a JSON array and passed through
 * parseFabricResponseAsJson2, other statuses are returned unchanged, and a failed call becomes
 * 500.
 */
package ru.elrolia.sbrf.routes

import akka.actor.ActorSystem
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server.Directives
import akka.stream.{ActorMaterializer, Materializer}
import spray.json._
import ru.elrolia.sbrf.helper._
import ru.elrolia.sbrf.JsonSupport
import java.time.Instant

import akka.http.scaladsl.unmarshalling.Unmarshal

import scala.util.{Failure, Success}

object Orders extends Directives with JsonSupport {

  implicit val system: ActorSystem = ActorSystem("WebServer", Files.testConf)
  implicit val materializer: Materializer = ActorMaterializer()

  import system.dispatcher

  implicit val OrderQueryParamsJF = jsonFormat4(OrderQueryParams)

  // one week back from now, in milliseconds
  def defaultStartDate: Long = Instant.now.toEpochMilli - 604800000
  def defaultFinishDate: Long = Instant.now.toEpochMilli

  val query = get {
    // The parameters sit inside this per-request closure, so the default dates are computed again
    // for each request rather than once at startup.
    path(Segment / "orders") { contractID =>
      parameters(
        'unmatched.as[Boolean] ? false,
        'from.as[Long] ? defaultStartDate,
        'to.as[Long] ? defaultFinishDate,
        'page.as[Int] ? 1
      ) { (unmatched, startDate, finishDate, page) =>
        extractRequest { request =>
          (request.headers.find(_.lowercaseName == "authorization") map { authHeader =>
            //ex:
            // {"startDate":1536662400808,"page":1,"unmatched":true,"finishDate":1536662400808}

            val queryParams = OrderQueryParams(unmatched, startDate, finishDate, page)

            println("queryParams = " + queryParams.toJson)

            val responseFuture =
              // The serialised query goes in as one JSON string inside a single-element array,
              // e.g. ["{\"unmatched\":false,\"page\":1,...}"].
              queryChainCodeByChannel(contractID, "listOrdersWithParams", JsArray(
                JsString(queryParams.toJson.toString)
              ), system, authHeader)
            onComplete(responseFuture) {
              case Success(response) =>
                if (response.status == StatusCodes.OK) {
                  // Unmarshalling returns a Future; complete waits for it and then responds with
                  // the parsed array.
                  val orders = Unmarshal(response.entity).to[JsArray]

                  complete(orders map { response => parseFabricResponseAsJson2(response) } )
                } else {
                  complete(response)
                }

              case Failure(exception) => complete(StatusCodes.InternalServerError, exception.getMessage)
            }
          }) getOrElse {
            complete(StatusCodes.Forbidden, "Authorization header not found")
          }
        }
      }
    }
  }
}
