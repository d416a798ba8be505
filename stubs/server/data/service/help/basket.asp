<!-- Stands in for the shop's help page of the cart (a web page the cart's help button shows in the app's web view). -->
<html><head><meta charset="utf-8"><title>Cart help</title></head>
<body><h1>Cart help</h1>
<p>Tick the items to order and press Order: they are uploaded, then the order page opens.</p>
<p>An item's Edit opens it again; Delete takes it out of the cart. Items stay in the cart until ordered.</p>
<button onclick="javascriptAccessor.close()">Close</button></body></html>
