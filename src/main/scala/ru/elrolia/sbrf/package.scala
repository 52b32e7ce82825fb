/*
 * Holds the API node address read from configuration and posts chaincode invocations to it as
 * JSON, on the common channel or on a named contract channel, with the caller's header passed
 * through.
 */
package ru.elrolia

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model._
import com.typesafe.config.ConfigFactory
import spray.json.{JsArray, JsObject, JsString, JsValue}

import scala.concurrent.Future

package object sbrf {
  /**
   * api.host and api.port are read when the package object initializes; if either is missing,
   * Typesafe Config throws and the first use of API_HOST, API_PORT or invokeChainCode fails.
   */
  private val config = ConfigFactory.load()

  // адрес API-узла
  val API_HOST: String = config.getString("api.host")
  val API_PORT: Int = config.getInt("api.port")

  // вызов функции чейнкода в канале common
  def invokeChainCode(json: JsValue, fcn: String, system: ActorSystem, header: HttpHeader): Future[HttpResponse] =
    invokeChainCode2("common", json, fcn, system, header)

  // вызов функции чейнкода в канале контракта: аргумент уходит одной строкой с его JSON
  def invokeChainCode2(channel: String, json: JsValue, fcn: String, system: ActorSystem, header: HttpHeader): Future[HttpResponse] = {
    val body = JsObject("fcn" -> JsString(fcn), "args" -> JsArray(JsString(json.compactPrint)))
    Http()(system).singleRequest(HttpRequest(
      method = HttpMethods.POST,
      uri = Uri(s"http://$API_HOST:$API_PORT/channels/$channel/chaincodes/factor_scala"),
      headers = List(header),
      entity = HttpEntity(ContentTypes.`application/json`, body.compactPrint)))
  }
}
