/*
 * Runs three main programs with console output captured and checks what they print: three lines of
 * false for the sheet's data rows, one JSON array of contracts, and a list with one order that
 * holds only a receipt.
 */
package ru.elrolia.sbrf

import java.io.ByteArrayOutputStream

import org.junit.Assert._
import org.junit.Test
import ru.elrolia.sbrf.Model.{Document, Order}
import spray.json._

class ProgramsTest {
  private def printed(main: Array[String] => Unit): List[String] = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(main(Array()))
    out.toString("UTF-8").split("\n").toList.filterNot(_.startsWith("[INFO]")) // без журнала akka
  }

  @Test def testExcelParsePrintsALineADataRow(): Unit =
    assertEquals(List("false", "false", "false"), printed(TestExcelParse.main))

  @Test def testContractPrintsTheContractsOfItsString(): Unit = {
    // The pattern needs exactly one printed line that parses as a JSON array; anything else fails
    // the test with a MatchError.
    val List(contracts: JsArray) = printed(testContract.main).map(_.parseJson)
    assertEquals(List("10/1100", "1815", "207/0041", "315/0079", "643/00186217-62219", "ЛРУБ01/07/10/Техномаркет"),
      contracts.elements.map(_.asJsObject.fields("id")).map { case JsString(id) => id }.toList)
  }

  @Test def testJsonParsePrintsItsOrderWithTheReceipt(): Unit = {
    val id = "04be81d3ee13b3e3eb01b1a269647bdbe637a9132ed9074289d42dc7347b0d75"
    val receipt = Document("receipt", Some("ООО \"ВЕКТОР\""), "5778", "06.09.2018", Some("16.05.2018"), -16275000.0, id, None, None, None, Nil)
    assertEquals(List(List(Order(id, List(receipt), confirmed = false, received = true)).toString), printed(testJsonParse.main))
  }
}
