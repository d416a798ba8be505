<!-- Stands in for the shop's event page (a web page the app shows in a WebView). -->
<html><head><meta charset="utf-8"><title>Events</title></head>
<body><h1>Events</h1><ul><li>Photobook 8x8: 3,000 off the first book.</li></ul></body></html>
