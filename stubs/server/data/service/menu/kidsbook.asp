<!-- Stands in for the shop's kids-book page (a web page the app shows in a WebView). -->
<html><head><meta charset="utf-8"><title>Kids books</title></head>
<body><h1>Kids books</h1><p>Picture books made from your photos.</p></body></html>
