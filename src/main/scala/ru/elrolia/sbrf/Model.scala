/*
 * Holds the data classes for organizations, contracts, orders and their documents, a SHA-256 hex
 * helper, and a parser that turns one XML invoice into a Document.
 */
package ru.elrolia.sbrf

import java.security.MessageDigest

import ru.elrolia.sbrf.routes.Files

import scala.xml.XML

object Model {
  case class Channel(channel_id: String)

  case class Organization(id: Option[String], mspId: String, name: String, role: Option[String])

  case class Contract(buyer: Organization, seller: Option[Organization], factor: Organization, id: String)

  case class Commodity(name: String, quantity: Double, price: Double, totalGross: Double)

  case class Document(
      documentType: String = "invoice", // invoice или receipt
      seller: Option[String] = None,
      headerText: String,
      documentDate: String, // dd.MM.yyyy
      transactionDate: Option[String] = None,
      totalGross: Double,
      orderId: String,
      batchID: Option[String] = None,
      shipmentStatus: Option[String] = None,
      shipmentCode: Option[String] = None,
      commodities: List[Commodity])

  case class Order(id: String, documents: List[Document], confirmed: Boolean, received: Boolean)

  def hash(str: String): String = {
    val md = MessageDigest.getInstance("SHA-256")
    md.update(str.getBytes)
    // BigInt(1, …) reads the digest as non-negative, and %064x pads with zeros to 64 hex digits,
    // so digests with leading zero bytes keep their full length.
    f"${BigInt(1, md.digest())}%064x"
  }

  // электронный счёт-фактура (XML ФНС): один документ с товарами
  def parseDocFromXmlString(xml: String): Document = {
    val doc = XML.loadString(xml) \ "Документ"
    val invoice = doc \ "СвСчФакт"
    val headerText = (invoice \ "@НомерСчФ").text
    val documentDate = (invoice \ "@ДатаСчФ").text
    val seller = (invoice \ "СвПрод" \ "ИдСв" \ "СвЮЛУч" \ "@НаимОрг").text
    val table = doc \ "ТаблСчФакт"
    val commodities = (table \ "СведТов").map { c =>
      Commodity((c \ "@НаимТов").text, (c \ "@КолТов").text.toDouble, (c \ "@ЦенаТов").text.toDouble, (c \ "@СтТовУчНал").text.toDouble)
    }.toList
    // documentType keeps its "invoice" default, and transactionDate, batchID and shipment fields
    // stay None.
    Document(
      seller = Some(seller),
      headerText = headerText,
      documentDate = documentDate,
      totalGross = (table \ "ВсегоОплат" \ "@СтТовУчНалВсего").text.toDouble,
      orderId = Files.getRowHash(seller, documentDate, headerText),
      commodities = commodities)
  }
}
