/*
 * Checks the spreadsheet and XML parsers without HTTP: an invoice and a receipt of one delivery
 * must get one order id, a header-only sheet and a mismatched sheet must throw, and the XML
 * invoice must yield its commodities under the receipt's order id.
 */
package ru.elrolia.sbrf

import akka.stream.scaladsl.Source
import akka.util.ByteString
import org.junit.Assert._
import org.junit.Test
import ru.elrolia.sbrf.Model.{Commodity, Document}
import ru.elrolia.sbrf.TestFiles._
import ru.elrolia.sbrf.exceptions.{emptyFileException, wrongFileFormatException}
import ru.elrolia.sbrf.routes.Files

class UploadRulesTest {
  private def parse(bytes: Array[Byte], fileType: String): List[Document] =
    Files.parseExcelFile(Source.single(ByteString(bytes)), fileType)

  private val invoiceSheet = xlsx(invoiceHeader,
    Seq("ООО \"Вектор\"", date("06.09.2018"), 100.0, "5778", "R-1", "отгружено", "SC-1"))
  private val receiptSheet = xlsx(receiptHeader,
    Seq("ооо Вектор", date("16.09.2018"), date("06.09.2018"), 100.0, "5778"))

  @Test def invoiceAndReceiptOfOneDeliveryShareTheirOrder(): Unit = {
    val List(invoice) = parse(invoiceSheet, "invoice")
    val List(receipt) = parse(receiptSheet, "receipt")
    assertEquals(Document("invoice", Some("ООО \"Вектор\""), "5778", "06.09.2018", None, 100.0, invoice.orderId,
      Some("R-1"), Some("отгружено"), Some("SC-1"), Nil), invoice)
    // The receipt's documentDate is expected from its third column, and the posting date in the
    // second goes to transactionDate.
    assertEquals(Document("receipt", Some("ооо Вектор"), "5778", "06.09.2018", Some("16.09.2018"), 100.0, invoice.orderId,
      None, None, None, Nil), receipt)
  }

  @Test(expected = classOf[emptyFileException])
  def headerOnlySheetIsEmpty(): Unit = parse(xlsx(invoiceHeader), "invoice")

  @Test(expected = classOf[wrongFileFormatException])
  def receiptSheetReadAsInvoiceIsWrongFormat(): Unit = parse(receiptSheet, "invoice")

  @Test def xmlInvoiceGivesItsDocumentInTheReceiptsOrder(): Unit = {
    val doc = Model.parseDocFromXmlString(new String(xmlInvoice("ООО \"Вектор\"", "5778", "06.09.2018"), "windows-1251"))
    // Expects documentType to stay at its invoice default and the three shipment fields to stay
    // empty.
    assertEquals(Document(seller = Some("ООО \"Вектор\""), headerText = "5778", documentDate = "06.09.2018", totalGross = 100.0,
      orderId = parse(receiptSheet, "receipt").head.orderId,
      commodities = List(Commodity("Кабель", 2, 30.5, 61), Commodity("Розетка", 1, 39, 39))), doc)
  }
}
