/*
 * Drives the routes over HTTP against the stub node: organizations, contracts, uploads with their
 * errors and order listing. Each test uses a contract id of its own, and the object's two-delivery
 * upload is shared with ReportsTest.
 */
package ru.elrolia.sbrf

import akka.http.scaladsl.model.HttpMethods._
import akka.http.scaladsl.model.StatusCodes._
import org.junit.Assert._
import org.junit.Test
import ru.elrolia.sbrf.Model.{Contract, Order, Organization}
import ru.elrolia.sbrf.Service._
import ru.elrolia.sbrf.TestFiles._
import spray.json._

object RoutesTest extends JsonSupport {
  // накладная и приёмка одной поставки и накладная другой
  def uploadTwoDeliveries(contractID: String): Unit = {
    // The first delivery gets both documents and the second only an invoice, so one order should
    // end confirmed and received and the other only confirmed.
    upload(contractID, "invoice", "a.xlsx", xlsx(invoiceHeader,
      Seq("ООО \"Вектор\"", date("06.09.2018"), 100.0, "5778", "R-1", "отгружено", "SC-1"),
      Seq("АО Дельта", date("07.09.2018"), 250.0, "5779", "R-1", "отгружено", "SC-2")))
    upload(contractID, "receipt", "b.xlsx", xlsx(receiptHeader,
      Seq("ООО Вектор", date("16.09.2018"), date("06.09.2018"), 99.5, "5778")))
  }
}

class RoutesTest extends JsonSupport {
  @Test def organizationsAreCreatedAndListed(): Unit = {
    // Expects a request with no headers to be refused with 403 and the body no token.
    assertEquals((Forbidden, "no token"), call(GET, "/organizations", headers = Nil))
    assertEquals(OK, call(PUT, "/organizations", json("""{"mspId": "orgs1", "name": "Финбанк"}"""))._1)
    val (status, body) = call(GET, "/organizations")
    assertEquals(OK, status)
    assertTrue(body.parseJson.convertTo[List[Organization]].contains(Organization(None, "orgs1", "Финбанк", None)))
  }

  @Test def contractsTakeTheirNamesFromTheAddressBook(): Unit = {
    val factor = Organization(None, "cf", "Финбанк", Some("factor"))
    val buyer = Organization(None, "cb", "Техномир", Some("buyer"))
    for (org <- List(factor, buyer)) call(PUT, "/organizations", json(org.toJson.compactPrint))
    val contract = Contract(buyer, Some(Organization(None, "cs", "Электроника", None)), factor, "cf-cb-cs")
    assertEquals(OK, call(POST, "/contracts", json(contract.toJson.compactPrint))._1)
    val listed = call(GET, "/contracts")._2.parseJson.convertTo[List[Contract]]
    // The seller was never added to the address book, so the listing is expected to show it with
    // its mspId as id, the placeholder name and role seller, while buyer and factor come back
    // unchanged.
    assertEquals(List(contract.copy(seller = Some(Organization(Some("cs"), "cs", "No org name", Some("seller"))))),
      listed.filter(_.id == "cf-cb-cs"))
  }

  @Test def filesAreUploaded(): Unit = {
    val invoice = Seq("ООО Вектор", date("06.09.2018"), 100.0, "5778", "R-1", "отгружено", "SC-1")
    // Two identical rows still count as 2, so the count is of rows sent, not of distinct orders.
    assertEquals((OK, """{"ordersCount":2}"""), upload("files", "invoice", "a.xlsx", xlsx(invoiceHeader, invoice, invoice)))
    assertEquals((OK, """{"ordersCount":1}"""), upload("files", "invoice", "a.xml", xmlInvoice("ООО Вектор", "5778", "06.09.2018")))
    assertEquals((BadRequest, "пустой файл"), upload("files", "invoice", "a.xlsx", xlsx(invoiceHeader)))
    assertEquals((BadRequest, "формат файла не соответствует выбранному типу"), upload("files", "invoice", "b.xlsx",
      xlsx(receiptHeader, Seq("ООО Вектор", date("16.09.2018"), date("06.09.2018"), 100.0, "5778"))))
  }

  @Test def ordersAreListedAndUnmatchedOnesFiltered(): Unit = {
    RoutesTest.uploadTwoDeliveries("orders")
    def orders(query: String) = call(GET, "/contracts/orders/orders" + query)._2.parseJson.convertTo[List[Order]]
    // Expects the 5778 order first with both flags, then the 5779 order with only its invoice.
    assertEquals(List((true, true), (true, false)), orders("").map(o => (o.confirmed, o.received)))
    // unmatched=true should leave only the order that lacks a receipt.
    assertEquals(List("АО Дельта"), orders("?unmatched=true").flatMap(_.documents.flatMap(_.seller)))
  }
}
