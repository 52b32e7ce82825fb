package ru.elrolia.sbrf

import java.io.InputStream
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

import akka.actor.ActorSystem
import akka.stream.{ActorMaterializer, IOResult}
import akka.stream.scaladsl.{FileIO, Source, StreamConverters}
import akka.util.ByteString
import com.typesafe.config.{Config, ConfigFactory}
import org.apache.poi.ss.usermodel.{DataFormatter, Row, WorkbookFactory}
import ru.elrolia.sbrf.Model.hash
import ru.elrolia.sbrf.routes.Files.normalizeName

import scala.collection.JavaConverters._
import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration

object TestExcelParse extends App with JsonSupport {

  private def cleanTextContent(text: String): String = {
    // Strips any characters outside of the allowed range.
    text.replaceAll("[^\\x00-\\x7F]", "").
      // Strips ASCII control characters except CR, LF and tab.
      replaceAll("[\\p{Cntrl}&&[^\r\n\t]]","").
      // Strips any residual unicode control characters.
      replaceAll("\\p{C}","").
      trim()
  }

  val testConf: Config = ConfigFactory.parseString(
    """
    akka.loglevel = INFO
    akka.log-dead-letters = off
    akka.test.timefactor = 5.0""")

  implicit val system = ActorSystem("WebServer", testConf)
  implicit val materializer = ActorMaterializer()

  //get a stream of Bytestring
  val ios: Source[ByteString, Future[IOResult]] = FileIO.fromPath(Paths.get(getClass.getResource(s"/testFiles/SMVM20181019.xlsx").toURI))
  //create input stream from akka stream
  val data: InputStream = ios.runWith(
      StreamConverters.asInputStream(FiniteDuration(3, TimeUnit.SECONDS))
    )

  val workbook = WorkbookFactory.create(data)
  val sheet = workbook.getSheetAt(0)

  // data rows up to the first empty row, without the header row
  val rows = sheet.rowIterator().asScala.takeWhile(_.getPhysicalNumberOfCells() > 0).drop(1)

  val formatter = new DataFormatter() //creating formatter using the default locale
  // rows is an Iterator, so this pass consumes it and any later pass sees no rows.
  rows.foreach{
    r =>
      println(r.getCell(0).getStringCellValue.isEmpty)
  }

  def getRowHash(row:Row):String = {
    val seller = normalizeName(formatter.formatCellValue(row.getCell(0)))
    val documentDate =  new SimpleDateFormat("dd.MM.yyyy").format(row.getCell(1).getDateCellValue)
    val headerText = formatter.formatCellValue(row.getCell(6))
    // Fields are joined with ";" before hashing.
    hash(List(seller, documentDate, headerText).mkString(";"))
  }

  system.terminate
}
