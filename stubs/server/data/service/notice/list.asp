<!-- Stands in for the shop's notice page (a web page the app shows in a WebView). -->
<html><head><meta charset="utf-8"><title>Notices</title></head>
<body><h1>Notices</h1><ul><li>Opening hours: 9-18, Monday to Friday.</li><li>Delivery takes 3-5 days.</li></ul></body></html>
