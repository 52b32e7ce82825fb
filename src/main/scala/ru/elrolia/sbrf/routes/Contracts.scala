/*
 * Defines two akka-http routes for contracts. The create route decodes a POST body as a Contract
 * and forwards it as JSON to the createContract chaincode call. The query route fetches the
 * channel list and the organization list from the Fabric API at the same time, then builds one
 * Contract for each suitable channel, filling in participants from the organization list. Both
 * routes answer 403 when the request has no authorization header. The actor system and
 * materializer on this object drive the HTTP client and the unmarshalling.
 */
package ru.elrolia.sbrf.routes

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.StatusCodes._
import akka.http.scaladsl.model.{HttpRequest, HttpResponse, Uri}
import akka.http.scaladsl.server.Directives
import akka.http.scaladsl.unmarshalling.Unmarshal
import akka.stream.{ActorMaterializer, Materializer}
import com.typesafe.config.ConfigFactory
import ru.elrolia.sbrf.{API_HOST, API_PORT, JsonSupport, invokeChainCode}
import ru.elrolia.sbrf.Model.{Channel, Contract, Organization}
import ru.elrolia.sbrf.helper.parseFabricResponseAsJson2
import spray.json.{JsArray, enrichAny}

import scala.concurrent.Future
import scala.util.{Failure, Success}

object Contracts extends Directives with JsonSupport {

  val testConf: com.typesafe.config.Config = ConfigFactory.parseString("""
    akka.loglevel = INFO
    akka.log-dead-letters = off
    akka.test.timefactor = 5.0""")

  /**
   * Built from testConf alone, so INFO logging and silenced dead letters apply to this system.
   */
  implicit val sys: ActorSystem = ActorSystem("WebServer", testConf)
  implicit val mat: Materializer = ActorMaterializer()

  val create =
    post {
      extractRequest { request =>
        // Names are compared in lower case, so any casing of Authorization matches.
        val authHeader = request.headers.find(_.lowercaseName() == "authorization")
        authHeader match {
          case None => complete(Forbidden -> "Authorization header not found")
          case Some(authHeader) => entity(as[Contract]) { contract =>
            // The caller's header goes to invokeChainCode unchanged, and its result becomes the
            // response.
            complete(invokeChainCode(contract.toJson, "createContract", sys, authHeader))
          }
        }
      }
    }

  val query =
    (get & pathEndOrSingleSlash) {
      extractRequest { request =>
        request.headers.find(_.lowercaseName() == "authorization").map { header =>
          import sys.dispatcher

          // sends a GET request carrying the caller's authorization header
          def fetch(url: Uri): Future[HttpResponse] = {
            val request = HttpRequest(uri = url, headers = List(header))
            Http().singleRequest(request)
          }

          val channelsURI = Uri(s"http://$API_HOST:$API_PORT/channels")
          val orgURI = Uri(s"http://$API_HOST:$API_PORT/channels/common/chaincodes/factor_scala")
            .withRawQueryString("fcn=listOrganizations&args=%5B%5D")

          // Both requests start here, before the for-comprehension, so they run concurrently; the
          // zipped future fails if either request fails.
          val channelsFuture = fetch(channelsURI)
          val orgsFuture = fetch(orgURI)
          val zippedChaincodeInvokeFuture = for {
            channels <- channelsFuture
            orgs <- orgsFuture
          } yield (channels, orgs)

          onComplete(zippedChaincodeInvokeFuture){
            case Failure(e) => complete(InternalServerError -> e.getMessage)
            case Success(r) => {
              val channelsResponse = r._1
              val orgsResponse = r._2

              // Only the organizations status is checked, and a non-OK answer is passed back to
              // the caller as it is.
              if (orgsResponse.status != OK){
                complete(orgsResponse)
              } else {
                val unmarshalling = for {
                  channelList <- Unmarshal(channelsResponse.entity).to[Vector[Channel]]
                  orgsJsArray <- Unmarshal(orgsResponse.entity).to[JsArray]
                } yield (
                  channelList,
                  orgsJsArray
                )

                onComplete(unmarshalling){
                  case Failure(e) => complete(InternalServerError -> e.getMessage)
                  case Success(r) => {
                    // Only channel ids that split on '-' into at least two parts are read as
                    // contracts. Other channels are dropped.
                    val channels = r._1.filter(_.channel_id.split("-").length > 1)
                    // The organizations answer is turned into a list of Organization that serves
                    // as the address book for the lookups below.
                    val addressBook = parseFabricResponseAsJson2(r._2).convertTo[List[Organization]]
                    val contracts = channels.map(c => {
                      val participants = c.channel_id.split("-").toList

                      // Id parts are read by position: "f-b-s" gives factor f, buyer b and seller
                      // s, "f-b" gives no seller, and parts after the third are ignored.
                      val factorMspId = participants.head
                      // An mspId missing from the address book gets a placeholder carrying that
                      // id, "No org name" and its role.
                      val factor = addressBook.find(o => o.mspId == factorMspId).getOrElse(Organization(Some(factorMspId), factorMspId, "No org name", Some("factor")))

                      // The filter above keeps only ids with at least two parts, so tail.head
                      // always has an element.
                      val buyerMspId = participants.tail.head
                      val buyer = addressBook.find(o => o.mspId == buyerMspId).getOrElse(Organization(Some(buyerMspId), buyerMspId, "No org name", Some("buyer")))

                      val seller = participants.drop(2).headOption.map(sellerMspId => {
                        addressBook.find(o => o.mspId == sellerMspId).getOrElse(Organization(Some(sellerMspId), sellerMspId,"No org name", Some("seller")))
                      })

                      // Arguments go in the order buyer, seller, factor, then the channel id.
                      Contract(buyer, seller, factor, c.channel_id)
                    })
                    complete(contracts)
                  }
                }
              }

            }
          }
        }.getOrElse(complete(Forbidden -> "Authorization header not found"))
      }
    }

}
