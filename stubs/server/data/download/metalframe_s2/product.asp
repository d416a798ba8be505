/* Stands in for the shop's metal frame product list: a JSON array of products
   (id, name, path, type, size, version, sort, img, xml; img and xml are the addresses the download fetches). */
[
  {"id": 1, "name": "Metal 5x7", "path": "metal_5x7", "type": "M", "size": 0.4, "version": 1, "sort": 1, "img": "https://app.pelredor.example/download/metalframe_s2/image/metal_5x7.png", "xml": "https://app100.service.example/download/metalframe/xml/MF01.xml"},
  {"id": 2, "name": "Metal 8x10", "path": "metal_8x10", "type": "M", "size": 0.6, "version": 1, "sort": 2, "img": "https://app.pelredor.example/download/metalframe_s2/image/metal_8x10.png", "xml": "https://app100.service.example/download/metalframe/xml/MF02.xml"}
]
