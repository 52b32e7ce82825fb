package ru.elrolia.sbrf

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{HttpHeader, HttpRequest, HttpResponse, Uri}
import spray.json._

import scala.concurrent.Future

object helper {
  case class OrderQueryParams(unmatched: Boolean, startDate: Long, finishDate: Long, page: Int)

  // ответ на запрос к чейнкоду - массив из одной строки с JSON результата
  def parseFabricResponseAsJson2(response: JsArray): JsValue =
    response.elements.head.asInstanceOf[JsString].value.parseJson

  def parseFabricResponseAsJson(response: String): JsValue =
    parseFabricResponseAsJson2(response.parseJson.asInstanceOf[JsArray])

  // запрос к чейнкоду в канале: args уходит JSON-текстом массива
  def queryChainCodeByChannel(channel: String, fcn: String, args: JsArray, system: ActorSystem, header: HttpHeader): Future[HttpResponse] = {
    val uri = Uri(s"http://$API_HOST:$API_PORT/channels/$channel/chaincodes/factor_scala")
      .withQuery(Uri.Query("fcn" -> fcn, "args" -> args.compactPrint))
    Http()(system).singleRequest(HttpRequest(uri = uri, headers = List(header)))
  }
}
