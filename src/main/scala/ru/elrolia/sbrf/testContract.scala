/*
 * Runs once at startup as an App: it passes a fixed sample response to
 * helper.parseFabricResponseAsJson and prints whatever comes back, keeping no state.
 */
package ru.elrolia.sbrf

object testContract extends App with JsonSupport {

  /**
   * The outer JSON array holds a single string that is itself escaped JSON: six contracts, each
   * with an id plus buyer, factor and seller parties. Some party ids are empty, and the last buyer
   * has no name.
   */
  val contractsResponse = """["[{\"id\":\"10/1100\",\"buyer\":{\"id\":\"\",\"name\":\"Техномир\"},\"factor\":{\"id\":\"\",\"name\":\"Финбанк\"},\"seller\":{\"id\":\"\",\"name\":\"Электроника\"}},{\"factor\":{\"id\":\"factor\",\"name\":\"Финбанк\"},\"buyer\":{\"id\":\"buyer\",\"name\":\"Техномир\"},\"seller\":{\"id\":\"seller\",\"name\":\"Электроника\"},\"id\":\"1815\"},{\"factor\":{\"id\":\"factor\",\"name\":\"Финбанк\"},\"buyer\":{\"id\":\"buyer\",\"name\":\"Техномир\"},\"seller\":{\"id\":\"seller\",\"name\":\"Электроника\"},\"id\":\"207/0041\"},{\"factor\":{\"id\":\"factor\",\"name\":\"Финбанк\"},\"buyer\":{\"id\":\"buyer\",\"name\":\"Техномир\"},\"seller\":{\"id\":\"seller\",\"name\":\"Электроника\"},\"id\":\"315/0079\"},{\"factor\":{\"id\":\"factor\",\"name\":\"Финбанк\"},\"buyer\":{\"id\":\"buyer\",\"name\":\"Техномир\"},\"seller\":{\"id\":\"seller\",\"name\":\"Электроника\"},\"id\":\"643/00186217-62219\"},{\"id\":\"ЛРУБ01/07/10/Техномаркет\",\"buyer\":{\"id\":\"\"},\"factor\":{\"id\":\"\",\"name\":\"Финбанк\"},\"seller\":{\"id\":\"\",\"name\":\"ООО \\\"Дельта\\\"\"}}]"]"""

  // Runs in the object's body, which App executes as main.
  println(helper.parseFabricResponseAsJson(contractsResponse))

}
