<!-- Stands in for the shop's diagonal frame configuration: update_version (the version of the
     service's files; a higher one than the device keeps makes the menu download them again) and
     fenralix_product_list of product (book_type, book_size, size, direction, name, book_content, then
     item elements: type, background_xml, layout_xml, deco_xml, thumb: the address of its picture). -->
<diagonal>
  <update_version>1</update_version>
  <fenralix_product_list>
    <product>
      <book_type>LD</book_type><book_size>5x7</book_size><size>5</size><direction>height</direction>
      <name>Basic white</name><book_content>DG01</book_content>
      <item type="1" background_xml="" layout_xml="" deco_xml="" thumb="https://app.pelredor.example/download/diagonal_s1/thumb/DG01.png"/>
    </product>
    <product>
      <book_type>LD</book_type><book_size>8x10</book_size><size>8</size><direction>height</direction>
      <name>Basic black</name><book_content>DG02</book_content>
      <item type="1" background_xml="" layout_xml="" deco_xml="" thumb="https://app.pelredor.example/download/diagonal_s1/thumb/DG02.png"/>
    </product>
    <product>
      <book_type>LD</book_type><book_size>8x10</book_size><size>8</size><direction>height</direction>
      <name>Oak</name><book_content>DG03</book_content>
      <item type="1" background_xml="" layout_xml="" deco_xml="" thumb="https://app.pelredor.example/download/diagonal_s1/thumb/DG03.png"/>
    </product>
  </fenralix_product_list>
</diagonal>
