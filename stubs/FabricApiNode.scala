// A stand-in for the Fabric REST API node and its chaincode factor_scala, not the real node: no
// Fabric network can run here. A plain in-memory akka-http server that keeps organizations,
// contract channels and orders as spray-json values and answers the service's queries and invokes
// as ../shared/DESIGN.md describes. Started by the tests, and by hand as the README says.
package stubs

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport._
import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import com.typesafe.config.ConfigFactory
import spray.json.DefaultJsonProtocol._
import spray.json._

import scala.collection.mutable

object FabricApiNode {
  private val organizations = mutable.LinkedHashMap[String, JsValue]() // mspId -> организация
  private val channels = mutable.LinkedHashSet("common")
  private val orders = mutable.Map[String, mutable.LinkedHashMap[String, JsObject]]() // канал -> id -> заказ

  private def channelOrders(channel: String) = orders.getOrElseUpdate(channel, mutable.LinkedHashMap())

  // заказ без служебного времени создания
  private def shown(order: JsObject): JsValue = JsObject(order.fields - "created")

  // документ заменяет документ того же типа в заказе с его orderId
  private def putDocument(channel: String, doc: JsValue): Unit = {
    val fields = doc.asJsObject.fields
    val id = fields("orderId").convertTo[String]
    val documentType = fields("documentType")
    val order = channelOrders(channel).getOrElse(id, JsObject("id" -> JsString(id), "documents" -> JsArray(),
      "confirmed" -> JsFalse, "received" -> JsFalse, "created" -> JsNumber(System.currentTimeMillis)))
    val documents = order.fields("documents").convertTo[Vector[JsValue]].filterNot(_.asJsObject.fields("documentType") == documentType)
    val flag = if (documentType == JsString("receipt")) "received" else "confirmed"
    channelOrders(channel)(id) = JsObject(order.fields + ("documents" -> JsArray(documents :+ doc)) + (flag -> JsTrue))
  }

  private def query(channel: String, fcn: String, args: JsArray): Option[JsValue] = synchronized {
    fcn match {
      case "listOrganizations" => Some(JsArray(organizations.values.toVector))
      case "listOrders" => Some(JsArray(channelOrders(channel).values.map(shown).toVector))
      case "listOrdersWithParams" =>
        val params = args.elements.head.convertTo[String].parseJson.asJsObject.fields
        val (startDate, finishDate) = (params("startDate").convertTo[Long], params("finishDate").convertTo[Long])
        val unmatched = params("unmatched").convertTo[Boolean]
        val page = params("page").convertTo[Int]
        val found = channelOrders(channel).values.filter { order =>
          val created = order.fields("created").convertTo[Long]
          val matched = order.fields("confirmed") == JsTrue && order.fields("received") == JsTrue
          created >= startDate && created <= finishDate && !(unmatched && matched)
        }
        Some(JsArray(found.slice((page - 1) * 20, page * 20).map(shown).toVector))
      case _ => None
    }
  }

  private def invoke(channel: String, fcn: String, arg: JsValue): Option[JsValue] = synchronized {
    fcn match {
      case "createOrganization" => organizations(arg.asJsObject.fields("mspId").convertTo[String]) = arg
      case "createContract" => channels += arg.asJsObject.fields("id").convertTo[String]
      case "createDocuments" | "updateSingleOrder" => arg.convertTo[Vector[JsValue]].foreach(putDocument(channel, _))
      case _ => return None
    }
    Some(arg)
  }

  private def answer(result: Option[JsValue]): Route = result match {
    case Some(json) => complete(json)
    case None => complete(StatusCodes.BadRequest -> "unknown function")
  }

  val route: Route = optionalHeaderValueByName("Authorization") {
    case None => complete(StatusCodes.Unauthorized -> "no Authorization header")
    case Some(_) =>
      (get & path("channels")) {
        complete(synchronized(JsArray(channels.toVector.map(c => JsObject("channel_id" -> JsString(c))))))
      } ~ path("channels" / Segment / "chaincodes" / "factor_scala") { channel =>
        (get & parameters("fcn", "args")) { (fcn, args) =>
          // результат запроса - массив из одной строки с его JSON
          answer(query(channel, fcn, args.parseJson.asInstanceOf[JsArray]).map(r => JsArray(JsString(r.compactPrint))))
        } ~ (post & entity(as[JsObject])) { body =>
          val arg = body.fields("args").convertTo[Vector[String]].head.parseJson
          answer(invoke(channel, body.fields("fcn").convertTo[String], arg))
        }
      }
  }

  def start(host: String, port: Int)(implicit system: ActorSystem) = Http().newServerAt(host, port).bind(route)

  def main(args: Array[String]): Unit = {
    val config = ConfigFactory.load()
    val system = ActorSystem("FabricApiNode")
    start(config.getString("api.host"), config.getInt("api.port"))(system)
      .foreach(b => println(s"stand-in API node on http:/${b.localAddress}"))(system.dispatcher)
  }
}
