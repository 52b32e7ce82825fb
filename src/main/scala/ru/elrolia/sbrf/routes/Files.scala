/*
 * Accepts uploaded spreadsheet or XML files over HTTP, turns them into Model.Document values and
 * sends them as JSON to a remote chaincode call. The upload route requires an Authorization header
 * and picks a parser by file extension. It then chains two futures: the parse first, and the
 * remote invocation only if the parse succeeds. Each Excel data row becomes one document whose
 * orderId hashes the normalized seller, date and header text. Parsing runs on the actor system's
 * dispatcher threads.
 */
package ru.elrolia.sbrf.routes

import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

import akka.actor.ActorSystem
import akka.http.scaladsl.model.{HttpHeader, StatusCodes}
import akka.http.scaladsl.server.{Directives, Route}
import akka.stream.{ActorMaterializer, Materializer}
import akka.stream.scaladsl.{Source, StreamConverters}
import akka.util.ByteString
import com.typesafe.config.{Config, ConfigFactory}
import org.apache.poi.ss.usermodel.{DataFormatter, Row, WorkbookFactory}
import ru.elrolia.sbrf.Model.{Document, parseDocFromXmlString}
import ru.elrolia.sbrf.exceptions.{emptyFileException, wrongFileFormatException}
import ru.elrolia.sbrf.{JsonSupport, Model, invokeChainCode, invokeChainCode2}
import spray.json._

import scala.collection.JavaConverters._
import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Success}

object Files extends Directives with JsonSupport {
  val testConf: Config = ConfigFactory.parseString("""
    akka.loglevel = INFO
    akka.log-dead-letters = off
    akka.test.timefactor = 20.0""")
  /**
   * These implicits are picked up by the stream runs (runWith, runReduce) and passed to the
   * chaincode calls.
   */
  implicit val system: ActorSystem = ActorSystem("WebServer", testConf)
  implicit val materializer: Materializer = ActorMaterializer()

  /**
   * Lowercases, then strips whitespace, double quotes, hyphens, dots and commas, so "Foo-Bar,
   * Inc." becomes "foobarinc".
   */
  def normalizeName(str: String): String = {
    val charsToRemove = "\\s|\"|-|\\.|,".r
    charsToRemove.replaceAllIn(str.toLowerCase(), "")
  }

  // DataFormatter is not thread-safe and uploads are parsed at the same time on dispatcher
  // threads, so each thread keeps its own.
  private val formatters = ThreadLocal.withInitial[DataFormatter](() => new DataFormatter())
  def formatter: DataFormatter = formatters.get

  def parseExcelFile(byteSource: Source[ByteString, Any], fileType: String = "invoice") = {

    // The stream is read through a blocking InputStream whose reads time out after 3 seconds;
    // WorkbookFactory consumes it synchronously, which is why the route wraps this call in a
    // Future.
    val data = byteSource.runWith(StreamConverters.asInputStream(FiniteDuration(3, TimeUnit.SECONDS)))

    val workbook = WorkbookFactory.create(data)
    val sheet = workbook.getSheetAt(0)

    // Reading stops at the first row with no physical cells, so rows after a gap are ignored. The
    // first row is dropped as a header, and rows whose first cell formats as empty are skipped.
    val rows = sheet.rowIterator().asScala
      .takeWhile { row => row.getPhysicalNumberOfCells > 0 }
      .drop(1).filterNot(r => formatter.formatCellValue(r.getCell(0)).isEmpty).toList

    // Only the first data row's cell count is checked: invoices need 7 physical cells and receipts
    // 5. A count that does not match the requested fileType throws wrongFileFormatException.
    rows match {
      case Nil => throw new emptyFileException

      case x :: _ if fileType == "invoice" && x.getPhysicalNumberOfCells == 7 => // invoice
        rows.flatMap(rowToInvoice)

      case x :: _ if fileType == "receipt" && x.getPhysicalNumberOfCells == 5 => // receipt
        rows.flatMap(rowToReceipt)

      case _ =>
        throw new wrongFileFormatException
    }
  }

  /**
   * Joins the parts with ';' before hashing, so the same row yields the same orderId despite case,
   * spacing or punctuation differences in the seller name.
   */
  def getRowHash(seller: String, documentDate: String, headerText: String): String = {
    Model.hash(List(normalizeName(seller), documentDate, headerText).mkString(";"))
  }

  def rowToInvoice(row: Row): List[Model.Document] = {
    def cellVal(cellNum: Int) = formatter.formatCellValue(row.getCell(cellNum))

    // Invoice columns: 0 seller, 1 document date (must be a date cell), 2 gross amount (numeric),
    // 3 header text, 4 batch, 5 shipment status, 6 shipment code.
    val documentDate = new SimpleDateFormat("dd.MM.yyyy").format(row.getCell(1).getDateCellValue)
    val headerText = formatter.formatCellValue(row.getCell(3))
    val seller = cellVal(0)

    val document = Document(
      batchID = Some(cellVal(4)),
      headerText = headerText,
      documentDate = documentDate,
      shipmentStatus = Some(cellVal(5)),
      orderId = getRowHash(seller, documentDate, headerText),
      shipmentCode = Some(cellVal(6)),
      totalGross = row.getCell(2).getNumericCellValue,
      seller = Some(seller),
      commodities = List())

    List(document)
  }

  def rowToReceipt(row: Row): List[Model.Document] = {
    def cellVal(cellNum: Int) = formatter.formatCellValue(row.getCell(cellNum))

    // Receipt columns: 0 seller, 1 transaction date, 2 document date, 3 gross amount, 4 header
    // text.
    val documentDate = new SimpleDateFormat("dd.MM.yyyy").format(row.getCell(2).getDateCellValue)
    val headerText = formatter.formatCellValue(row.getCell(4))
    val seller = cellVal(0)

    val document = Document(
      seller = Some(seller),
      headerText = headerText,
      documentDate = documentDate,
      transactionDate = Some(new SimpleDateFormat("dd.MM.yyyy").format(row.getCell(1).getDateCellValue)),
      totalGross = row.getCell(3).getNumericCellValue,
      orderId = getRowHash(seller, documentDate, headerText),
      documentType = "receipt",
      commodities = List())

    List(document)
  }

  def uploadSingleDocFromXML(byteSource: Source[ByteString, Any], authHeader: HttpHeader) = {
    import system.dispatcher
    // The whole body is concatenated into one ByteString and decoded as windows-1251 before XML
    // parsing.
    val fileParsing = byteSource.runReduce(_ concat _).map(_.decodeString("windows-1251")).map(parseDocFromXmlString)
    onComplete(fileParsing) {
      case Failure(exception) => complete(StatusCodes.BadRequest, s"failed to parse file \n ${exception.getMessage}")
      case Success(doc) =>
        onComplete(invokeChainCode(List(doc).toJson, "updateSingleOrder", system, authHeader)) {
          case Failure(exception) => complete(StatusCodes.InternalServerError, exception.getMessage)
          case Success(responseFromApiNode) =>
            // On OK the parsed document is returned; otherwise the remote response is relayed
            // unchanged.
            if (responseFromApiNode.status == StatusCodes.OK) complete(doc) else complete(responseFromApiNode)
        }
    }
  }

  val upload: Route = path(Segment / "files" / Segment) { (contractID, fileType) =>
    extractRequestContext { ctx =>
      // The header match ignores case through lowercaseName; a missing header gets 403 before the
      // file is read.
      ctx.request.headers.find(_.lowercaseName == "authorization") match {
        case None => complete(StatusCodes.Forbidden, "No authorization token found")

        case Some(authHeader) =>
          fileUpload("file") {
            case (metadata, byteSource) =>
              import system.dispatcher
              // Takes the text after the last dot, case-sensitively; a name with no dot yields the
              // whole name and falls to the rejection branch.
              val ext = metadata.getFileName.split('.').reverse.head
              println(s"fileType: $fileType")

              val fileParsing = ext match {
                case "xml" =>
                  byteSource.runReduce(_ concat _).map(_.decodeString("windows-1251")).map(xml => List(Model.parseDocFromXmlString(xml)))
                case "xlsx" =>
                  Future(parseExcelFile(byteSource, fileType))
                case _ =>
                  Future.failed(new wrongFileFormatException)
              }

              onComplete(fileParsing) {
                case Failure(exception) => complete(StatusCodes.BadRequest, exception.getMessage)
                case Success(docs) =>
                  val responseFromApiNode = invokeChainCode2(contractID, docs.toJson, "createDocuments", system, authHeader)
                  onComplete(responseFromApiNode) {
                    case Failure(exception) => complete(StatusCodes.InternalServerError, exception.getMessage)
                    case Success(response) =>
                      // A successful call replies with {"ordersCount": n}, where n is the number
                      // of parsed documents; any other status relays the remote response.
                      if (response.status == StatusCodes.OK) complete(JsObject(Map("ordersCount" -> JsNumber(docs.length)))) else complete(response)
                  }
              }

          }
      }
    }
  }
}
