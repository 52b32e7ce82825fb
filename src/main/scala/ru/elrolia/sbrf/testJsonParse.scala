/*
 * Parses a hardcoded JSON array of orders into a list of Order using the spray-json formats mixed
 * in from JsonSupport, then prints it.
 */
package ru.elrolia.sbrf
import spray.json._
import Model.Order

  object testJsonParse extends App with JsonSupport {
    /**
     * Triple quotes keep the seller's escaped quotes as JSON escapes for the parser.
     */
    val ordersJson = """[{"confirmed": false, "created": 123, "documents": [{"commodities": [], "created": 1545401668, "documentDate": "06.09.2018", "documentType": "receipt", "headerText": "5778", "orderId": "04be81d3ee13b3e3eb01b1a269647bdbe637a9132ed9074289d42dc7347b0d75", "seller": "ООО \"ВЕКТОР\"", "totalGross": -16275000.0, "totalNet": 0.0, "transactionDate": "16.05.2018"} ], "id": "04be81d3ee13b3e3eb01b1a269647bdbe637a9132ed9074289d42dc7347b0d75", "received": true } ]"""

    val documentJson = """{"commodities": [], "created": 123, "documentDate": "06.09.2018", "documentType": "receipt", "headerText": "5778", "orderId": "04be81d3ee13b3e3eb01b1a269647bdbe637a9132ed9074289d42dc7347b0d75", "seller": "ООО \"ВЕКТОР\"", "totalGross": -16275000.0, "totalNet": 0.0, "transactionDate": "16.05.2018"}"""
    val docAsJson = documentJson.parseJson

    /**
     * Needs an implicit format for Order from JsonSupport; malformed JSON or mismatched fields
     * throw while the App body runs.
     */
    val orders = ordersJson.parseJson.convertTo[List[Order]]
    println(orders)
  }
