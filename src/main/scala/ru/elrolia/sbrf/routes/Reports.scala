package ru.elrolia.sbrf.routes

import akka.actor.ActorSystem
import akka.http.scaladsl.model.{HttpCharsets, HttpEntity, MediaTypes, StatusCodes}
import akka.http.scaladsl.server.{Directives, Route}
import akka.http.scaladsl.unmarshalling.Unmarshal
import akka.stream.{ActorMaterializer, Materializer}
import akka.util.ByteString
import ru.elrolia.sbrf.helper.{parseFabricResponseAsJson2, queryChainCodeByChannel}
import spray.json.{JsArray, JsValue}
import scala.util.{Failure, Success}
import ru.elrolia.sbrf.JsonSupport
import ru.elrolia.sbrf.Model.{Document, Order}

object Reports extends Directives with JsonSupport {
  case class ReportRow(
      supplier: String,//  Имя контрагента
      paymentDate: Option[String], //  Дата проводки
      invoiceDate: String, //  Дата документа
      invoiceTotalGross: Option[String], //  Сумма(отгрузка)
      receiptTotalGross: Option[String], //  Сумма( приемка)
      invoiceNumber: String, //  Текст заголовка документа
      batchID: Option[String], //  Номер реестра
      orderStatus: String, //  Статус поставки
      shipmentCode: Option[String], //  Код поставки
      orderID: String, //  Хэш
      idMatchingStatus: String, //  Хэш совпал
      matchingSum: Boolean = false, //  Сумма совпала
      amountsDiffer: Boolean) //  Суммы отличаются
  implicit val system: ActorSystem = ActorSystem("WebServer", Files.testConf)
  implicit val materializer: Materializer = ActorMaterializer()

  // execution context for unmarshalling
  import system.dispatcher

  //Byte Order Mark
  val bom: ByteString = ByteString.fromArrayUnsafe(Array(0xEF.toByte, 0xBB.toByte, 0xBF.toByte))

  val clearingReportHeaderRow: String = "Имя контрагента;Дата проводки;Дата документа;Сумма(отгрузка); Сумма( приемка);Текст заголовка документа;Номер реестра;" +
    "Статус поставки; Код поставки;Хэш;Хэш совпал;Сумма совпала; Суммы отличаются\n"

  // формируем отчет
  // Имя контрагента;Дата проводки;Дата документа;Сумма(отгрузка); Сумма( приемка);Текст заголовка документа;Номер реестра;Статус поставки
  // Код поставки;Хэш;Хэш совпал;Сумма совпала; Суммы отличаются
  def makeReportRowFromOrderDocs(order: Order): ReportRow = {
    val receipt: Option[Document] = order.documents.find(_.documentType == "receipt")
    val invoice: Option[Document] = order.documents.find(_.documentType == "invoice")
    // Throws if the order has no documents.
    val head: Document = order.documents.head // Берем за образец первый документ, т.к. многие поля должны совпадать у invoice и receipt

    // confirmed maps to "factor" and received maps to "buyer"; with both flags set it is "both",
    // with neither it is "none".
    val idMatchingStatus = if (order.confirmed && order.received) {
      "both"
    } else if (order.confirmed) {
      "factor"
    } else if (order.received) {
      "buyer"
    } else {
      "none"
    }
    // True if any document's total differs from the first one's, e.g. 100.0 against 99.5.
    val amountsDiffer: Boolean = order.documents.exists(_.totalGross != head.totalGross)

    // The order status column is always left empty here.
    ReportRow(
      head.seller.getOrElse(""),
      receipt.map(_.transactionDate.getOrElse("")),
      head.documentDate,
      invoice.map(t => f"${t.totalGross}%.2f"),
      receipt.map(t => f"${t.totalGross}%.2f"),
      head.headerText,
      invoice.map(_.batchID.getOrElse("")),
      "",
      invoice.map(_.shipmentCode.getOrElse("")),
      order.id,
      idMatchingStatus,
      amountsDiffer = amountsDiffer
    )
  }

  def calcMatchingAmounts(rows: List[ReportRow]): List[ReportRow] = {
    // Rows whose ids matched both ways are left as they are, so their matchingSum stays false; the
    // output puts one-sided rows first and the "both" rows after them.
    val (matched, unmatched) = rows.partition(_.idMatchingStatus == "both") // Разделяем список на строки в которых сопоставление id прошло в обе стороны и в одну
    val processed = unmatched.map { row => // В строках где id сопоставлен только в одну сторону ищем пару
      // A row counts as paired when another order has the same sum (its invoice's, or else its
      // receipt's) and a different status that is not "both", e.g. "factor" against "buyer".
      val matchingSum = rows.exists { rest => // Ищем
        rest.invoiceTotalGross.orElse(rest.receiptTotalGross) == row.invoiceTotalGross.orElse(row.receiptTotalGross) &&
          rest.orderID != row.orderID &&
            rest.idMatchingStatus != row.idMatchingStatus &&
            rest.idMatchingStatus != "both"
      }
      row.copy(matchingSum = matchingSum)
    }
    processed ::: matched
  }

  val clearing: Route = (get & path("clearing" / Segment)) { contractID =>
      extractRequest { request =>
        // Comparing the lowercase name matches the header in any casing. Without the header the
        // request gets 403 and the chaincode is not queried.
        request.headers.find(_.lowercaseName() == "authorization").map { authHeader =>
          val responseFuture = queryChainCodeByChannel(contractID, "listOrders", JsArray(), system, authHeader)
          onComplete(responseFuture) {
            case Success(response) =>
              onComplete(Unmarshal(response.entity).to[JsArray]) {
                case Success(jsArr) =>
                  val ordersAsJson: JsValue = parseFabricResponseAsJson2(jsArr)
                  val reportRows: List[ReportRow] = ordersAsJson.convertTo[List[Order]].map(order => makeReportRowFromOrderDocs(order))
                  // строка отчета - 13 значений в порядке заголовка, отсутствующее значение пусто
                  val reportAsString: String = clearingReportHeaderRow+calcMatchingAmounts(reportRows).map(_.productIterator.map {
                    case value: Option[_] => value.getOrElse("")
                    case value => value
                  }.mkString(";")).mkString("\n")
                  // The BOM marks the file as UTF-8 for readers that need it to show Cyrillic
                  // text.
                  val report: ByteString = bom concat ByteString(reportAsString)

                  // The size limit is lifted so large reports are not cut off.
                  complete(
                    HttpEntity(
                      MediaTypes.`text/csv`.withCharset(HttpCharsets.`UTF-8`),
                      report
                    ).withoutSizeLimit()
                  )
                case Failure(exception) => complete(StatusCodes.InternalServerError -> exception.getMessage)
              }
            case Failure(exception) =>
              complete(StatusCodes.InternalServerError -> exception.getMessage)
          }
        }.getOrElse(complete(StatusCodes.Forbidden -> "Authorization header not found"))
      }
  }
}
