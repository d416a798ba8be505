/* Stands in for the shop's options of its accessory ACC01 (option_json.asp?product_code=ACC01): name, and per option its uid, name and price. */
{"name":"Phone strap","option_uid":"red^blue","option_name":"Red^Blue","discount_price":"12500^13500"}
