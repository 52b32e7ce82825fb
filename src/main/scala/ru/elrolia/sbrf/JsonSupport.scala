/*
 * Gives akka-http implicit spray-json formats for the model case classes and a Throwable writer;
 * mixing the trait in brings them into scope.
 */
package ru.elrolia.sbrf

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import ru.elrolia.sbrf.Model._
import spray.json._

trait JsonSupport extends SprayJsonSupport with DefaultJsonProtocol {
  implicit val channelFormat: RootJsonFormat[Channel] = jsonFormat1(Channel)
  implicit val organizationFormat: RootJsonFormat[Organization] = jsonFormat4(Organization)
  implicit val contractFormat: RootJsonFormat[Contract] = jsonFormat4(Contract)
  implicit val commodityFormat: RootJsonFormat[Commodity] = jsonFormat4(Commodity)
  /**
   * Reading ignores the case class defaults, so documentType and the other non-Option fields must
   * be present in the JSON.
   */
  implicit val documentFormat: RootJsonFormat[Document] = jsonFormat11(Document)
  implicit val orderFormat: RootJsonFormat[Order] = jsonFormat4(Order)

  // ошибка уходит клиенту как {"error": "..."}
  implicit object throwableWriter extends RootJsonWriter[Throwable] {
    def write(e: Throwable): JsValue = JsObject("error" -> JsString(e.toString))
  }
}
