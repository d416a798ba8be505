<!-- Stands in for the shop's main page (a web page the app's main screen shows in a WebView). -->
<html><head><meta charset="utf-8"><title>Photo print shop</title></head>
<body><h1>Photo print shop</h1><ul><li>Photobooks</li><li>Prints</li><li>Calendars</li><li>Frames</li><li>Stickers and goods</li></ul></body></html>
