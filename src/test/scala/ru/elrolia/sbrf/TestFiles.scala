/*
 * Builds upload files in memory: an xlsx workbook whose single sheet holds the given rows, a
 * header row first, and an e-invoice XML in windows-1251 with a fixed two-item commodity table.
 */
package ru.elrolia.sbrf

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date

import org.apache.poi.xssf.usermodel.XSSFWorkbook

// файлы поставки для тестов: xlsx со строкой заголовка и XML счёт-фактура
object TestFiles {
  def date(text: String): Date = new SimpleDateFormat("dd.MM.yyyy").parse(text)

  val invoiceHeader = Seq("Продавец", "Дата документа", "Сумма", "Текст заголовка", "Номер реестра", "Статус поставки", "Код поставки")
  val receiptHeader = Seq("Продавец", "Дата проводки", "Дата документа", "Сумма", "Текст заголовка")

  def xlsx(rows: Seq[Any]*): Array[Byte] = {
    val workbook = new XSSFWorkbook()
    val sheet = workbook.createSheet()
    for ((values, i) <- rows.zipWithIndex; (value, j) <- values.zipWithIndex) {
      // getRow gives null until row i exists, so the row is created with its first value and
      // reused for the rest; an empty Seq leaves no row.
      val cell = sheet.getRow(i) match { case null => sheet.createRow(i).createCell(j); case row => row.createCell(j) }
      // Dates and Doubles become typed cells, anything else its toString text, so an Int is
      // written as text.
      value match {
        case d: Date => cell.setCellValue(d)
        case n: Double => cell.setCellValue(n)
        case s => cell.setCellValue(s.toString)
      }
    }
    val out = new ByteArrayOutputStream()
    workbook.write(out)
    out.toByteArray
  }

  /**
   * Quotes in the seller become &quot; so the attribute stays valid, and the bytes are
   * windows-1251 to match the declaration; the total 100 equals 61 + 39.
   */
  def xmlInvoice(seller: String, number: String, date: String): Array[Byte] =
    s"""<?xml version="1.0" encoding="windows-1251"?>
       |<Файл ИдФайл="ON_NSCHFDOPPR_1"><Документ КНД="1115131">
       |<СвСчФакт НомерСчФ="$number" ДатаСчФ="$date"><СвПрод><ИдСв><СвЮЛУч НаимОрг="${seller.replace("\"", "&quot;")}" ИННЮЛ="7700000000"/></ИдСв></СвПрод></СвСчФакт>
       |<ТаблСчФакт>
       |<СведТов НомСтр="1" НаимТов="Кабель" КолТов="2" ЦенаТов="30.5" СтТовУчНал="61"/>
       |<СведТов НомСтр="2" НаимТов="Розетка" КолТов="1" ЦенаТов="39" СтТовУчНал="39"/>
       |<ВсегоОплат СтТовУчНалВсего="100"/>
       |</ТаблСчФакт></Документ></Файл>""".stripMargin.getBytes("windows-1251")
}
