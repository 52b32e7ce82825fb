/*
 * Starts the stub API node and the service once, on the first request, and gives tests blocking
 * helpers that return a response's status and body text, sending a bearer header by default and
 * posting multipart uploads to a contract's files path.
 */
package ru.elrolia.sbrf

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.unmarshalling.Unmarshal
import stubs.FabricApiNode

import scala.concurrent.Await
import scala.concurrent.duration._

// сервис на loopback перед заглушкой API-узла, как их соединяет программа
object Service {
  implicit val system: ActorSystem = ActorSystem("ServiceTest")

  private lazy val base: String = {
    // The stub must listen at API_HOST:API_PORT, where invokeChainCode and the chaincode queries
    // send their requests, before the service takes any.
    Await.result(FabricApiNode.start(API_HOST, API_PORT), 10.seconds)
    // Port 0 lets the OS pick a free port, which is read back from the binding.
    val binding = Await.result(Http().newServerAt("127.0.0.1", 0).bind(WebServer.route), 10.seconds)
    s"http://127.0.0.1:${binding.localAddress.getPort}"
  }

  val auth = RawHeader("Authorization", "Bearer test")

  def call(method: HttpMethod, path: String, entity: RequestEntity = HttpEntity.Empty,
           headers: List[HttpHeader] = List(auth)): (StatusCode, String) = {
    val response = Await.result(Http().singleRequest(HttpRequest(method, base + path, headers, entity)), 20.seconds)
    (response.status, Await.result(Unmarshal(response.entity).to[String], 20.seconds))
  }

  def json(text: String): RequestEntity = HttpEntity(ContentTypes.`application/json`, text)

  def upload(contractID: String, fileType: String, fileName: String, bytes: Array[Byte]): (StatusCode, String) =
    call(HttpMethods.POST, s"/contracts/$contractID/files/$fileType", Multipart.FormData(Multipart.FormData.BodyPart.Strict(
      "file", HttpEntity(ContentTypes.`application/octet-stream`, bytes), Map("filename" -> fileName))).toEntity)
}
