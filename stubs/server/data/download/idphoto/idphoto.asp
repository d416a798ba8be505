<!-- Stands in for the shop's idphoto print list: the root's version; one element per product with
     category_no, category_name, id, name, path, size, version, hot, desc, img, xml, book_size,
     book_type; price elements (code, selling_price, discount_price, event_price). -->
<list version="3">
  <product category_no="1" category_name="Basic" id="idphoto1" name="idphoto classic" path="idphoto_classic" size="0.3" version="1" hot="1" desc="Classic" img="idphoto_classic.png" xml="idphoto_classic.xml" book_size="3x4" book_type="ID"/>
  <product category_no="1" category_name="Basic" id="idphoto2" name="idphoto color" path="idphoto_color" size="0.4" version="2" hot="0" desc="Colour" img="idphoto_color.png" xml="idphoto_color.xml" book_size="3x4" book_type="ID"/>
  <price code="3x4" selling_price="5000" discount_price="4500" event_price="3900"/>
</list>
