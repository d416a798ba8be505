/* Stands in for the shop's options of its page-made keyring KEY01 (option_json.asp?product_code=KEY01): name, and per option its uid, name and price. */
{"name":"Acrylic keyring","option_uid":"clear^mirror","option_name":"Clear^Mirror","discount_price":"8000^9500"}
