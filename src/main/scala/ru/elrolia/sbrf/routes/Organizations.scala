/*
 * Defines two Akka HTTP routes that pass organization requests on to a chaincode REST API,
 * forwarding the caller's Authorization header unchanged. The GET route calls listOrganizations
 * over HTTP, unwraps the JSON array with helper.parseFabricResponseAsJson2 and returns a list of
 * Organization. The PUT route reads an Organization body and hands it to invokeChainCode as
 * createOrganization. Both reject a request without the header with 403 before any upstream call.
 */
package ru.elrolia.sbrf.routes

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.server.Directives
import akka.stream.{ActorMaterializer, Materializer}
import com.typesafe.config.ConfigFactory
import ru.elrolia.sbrf.Model.Organization
import ru.elrolia.sbrf.{API_HOST, API_PORT, JsonSupport, helper, invokeChainCode}
import akka.http.scaladsl.model._
import akka.http.scaladsl.unmarshalling.Unmarshal
import spray.json._

import scala.util.{Failure, Success}

object Organizations extends Directives with JsonSupport {

  val testConf = ConfigFactory.parseString("""
    akka.loglevel = INFO
    akka.log-dead-letters = off
    akka.test.timefactor = 5.0""")
  /**
   * The system starts when the object is first used, and its dispatcher runs every future below.
   */
  implicit val sys: ActorSystem = ActorSystem("WebServer", testConf)
  implicit val mat: Materializer = ActorMaterializer()

  import sys.dispatcher

  val query =
    (get & pathEndOrSingleSlash) {
      // header: Authorization
      extractRequest { request =>
        // Matching on lowercaseName accepts the header in any letter case.
        request.headers.find(_.lowercaseName() == "authorization") match {
          case None =>
            complete(StatusCodes.Forbidden, "no token")
          case Some(header) =>
            // The query passes an empty argument array, "[]" percent-encoded, and forwards the
            // original header object.
            val invoke = Http().singleRequest(HttpRequest(
              uri = Uri(s"http://$API_HOST:$API_PORT/channels/common/chaincodes/factor_scala?fcn=listOrganizations&args=%5B%5D"),
              headers = List(header))
            )

            onComplete(invoke) {
              case Failure(exception) => complete(StatusCodes.InternalServerError, exception.getMessage)
              case Success(HttpResponse(StatusCodes.OK, _, entity, _)) =>
                println(s"got response: ${entity}")

                val organizations = Unmarshal(entity).to[JsArray]
                  .map(helper.parseFabricResponseAsJson2)
                  .map(_.convertTo[List[Organization]])

                complete(organizations)
              // Any non-200 upstream response is returned as is, with its status and body.
              case Success(response) =>
                complete(response)
            }
        }
      }
    }

  val create =
    (put & pathEndOrSingleSlash) {
      extractRequest { request =>
        request.headers.find(_.lowercaseName() == "authorization") match {
          case None =>
            complete(StatusCodes.Forbidden, "no token")
          case Some(header) =>
            entity(as[Organization]) { organization =>
              println(s"got organization: $organization")

              val invoke = invokeChainCode(organization.toJson, "createOrganization", sys, header)

              onComplete(invoke) {
                // Failures here become 400, while the GET route reports upstream failures as 500.
                case Failure(exception) => complete(StatusCodes.BadRequest, exception)
                case Success(result) =>
                  println(s"result: $result")

                  complete(result)
              }
            }
        }
      }
    }

}
