/* Stands in for the payment gateway's answer to the app's settlement check
   (api/settlement.class.7.asp?mode=app_order_settlement_check&order_no=N): no payment was
   made through this stand-in, so every order is answered unpaid. */
{"result":"fail","result_no":"9100","result_msg":"unpaid"}
