<!-- Stands in for the shop's ID photo list (PrintCatalog): the root's version; one element per
     product with id, name, path, size, version, hot, desc, img and xml (full addresses), book_size
     (its price code, id_1 ...) and book_type; price elements per code (code, selling_price,
     discount_price, event_price), the design ID's sizes (did3x4) too. -->
<list version="3">
  <product category_no="1" category_name="ID" id="idphoto1" name="idphoto passport" path="idphoto_passport" size="0.3" version="1" hot="1" desc="Passport" img="https://files.example//download/idphoto/img/idphoto_passport.png" xml="https://files.example//download/idphoto/xml/idphoto_passport.xml" book_size="id_1" book_type="ID"/>
  <product category_no="1" category_name="ID" id="idphoto2" name="idphoto resume" path="idphoto_resume" size="0.4" version="2" hot="0" desc="Resume" img="https://files.example//download/idphoto/img/idphoto_resume.png" xml="https://files.example//download/idphoto/xml/idphoto_resume.xml" book_size="id_2" book_type="ID"/>
  <price code="id_1" selling_price="6000" discount_price="5000" event_price="4000"/>
  <price code="id_2" selling_price="7000" discount_price="6000" event_price="5000"/>
  <price code="did3x4" selling_price="8000" discount_price="7000" event_price="6000"/>
</list>
