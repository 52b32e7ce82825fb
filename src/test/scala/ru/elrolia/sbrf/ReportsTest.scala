/*
 * Checks the clearing report over HTTP and calcMatchingAmounts directly; the first test adds a
 * third file to the two shared deliveries and compares the returned lines.
 */
package ru.elrolia.sbrf

import akka.http.scaladsl.model.HttpMethods.GET
import akka.http.scaladsl.model.StatusCodes.OK
import org.junit.Assert._
import org.junit.Test
import ru.elrolia.sbrf.Service.{call, upload}
import ru.elrolia.sbrf.TestFiles._
import ru.elrolia.sbrf.routes.{Files, Reports}
import ru.elrolia.sbrf.routes.Reports.ReportRow

class ReportsTest {
  @Test def clearingReportHasALineAnOrder(): Unit = {
    RoutesTest.uploadTwoDeliveries("report")
    // приёмка без накладной на ту же сумму, что накладная без приёмки
    upload("report", "receipt", "c.xlsx", xlsx(receiptHeader, Seq("АО Дельта", date("17.09.2018"), date("07.09.2018"), 250.0, "5779-1")))
    val (status, body) = call(GET, "/reports/clearing/report")
    assertEquals(OK, status)
    // Expected: the header with a leading BOM, then the 5779 and 5779-1 rows of equal 250.00, both
    // true in the column after their status, and the both-sided 5778 row, 100.00 against 99.50,
    // false then true; its id hashes the seller name without quotes.
    assertEquals(List(
      "\uFEFF" + Reports.clearingReportHeaderRow.trim,
      s"АО Дельта;;07.09.2018;250.00;;5779;R-1;;SC-2;${Files.getRowHash("АО Дельта", "07.09.2018", "5779")};factor;true;false",
      s"АО Дельта;17.09.2018;07.09.2018;;250.00;5779-1;;;;${Files.getRowHash("АО Дельта", "07.09.2018", "5779-1")};buyer;true;false",
      s"""ООО "Вектор";16.09.2018;06.09.2018;100.00;99.50;5778;R-1;;SC-1;${Files.getRowHash("ООО Вектор", "06.09.2018", "5778")};both;false;true"""),
      body.split("\n").toList)
  }

  @Test def oneSidedRowsWithEqualInvoiceSumsAreMatched(): Unit = {
    def row(id: String, status: String, sum: String) =
      ReportRow("ООО Вектор", None, "06.09.2018", Some(sum), None, "1", None, "", None, id, status, amountsDiffer = false)
    val both = row("c", "both", "100.00")
    val (factor, buyer, other) = (row("a", "factor", "100.00"), row("b", "buyer", "100.00"), row("d", "factor", "5.00"))
    // Expects the equal-sum factor and buyer rows flagged matchingSum, the 5.00 row unchanged, and
    // the both row moved to the end.
    assertEquals(List(factor.copy(matchingSum = true), buyer.copy(matchingSum = true), other, both),
      Reports.calcMatchingAmounts(List(both, factor, buyer, other)))
  }
}
