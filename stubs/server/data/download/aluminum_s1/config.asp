<!-- Stands in for the shop's aluminum frame configuration: update_version (the version of the service's
     files; a higher one than the device keeps makes the menu download them again), fenralix_product_option of option
     (book_size, size_info "WxH mm ...", inside_mm) and fenralix_product_list of product (book_type,
     book_size, size, direction ("width" landscape, "height" portrait), name, book_content, then item elements: type, background_xml,
     layout_xml, deco_xml, thumb: the address of its picture). -->
<aluminum>
  <update_version>1</update_version>
  <fenralix_product_option>
    <option book_size="8x10" size_info="203x254 mm" inside_mm="193x244"/>
    <option book_size="10x12" size_info="254x305 mm" inside_mm="244x295"/>
  </fenralix_product_option>
  <fenralix_product_list>
    <product>
      <book_type>AL</book_type><book_size>8x10</book_size><size>8</size><direction>height</direction>
      <name>Aluminum 8x10</name><book_content>AL01</book_content>
      <item type="1" background_xml="al01_bg.xml" layout_xml="al01_layout.xml" deco_xml="" thumb="https://app.pelredor.example/download/aluminum_s1/thumb/al01.png"/>
    </product>
    <product>
      <book_type>AL</book_type><book_size>8x10</book_size><size>8</size><direction>width</direction>
      <name>Aluminum 8x10</name><book_content>AL01</book_content>
      <item type="1" background_xml="al01h_bg.xml" layout_xml="al01h_layout.xml" deco_xml="" thumb="https://app.pelredor.example/download/aluminum_s1/thumb/al01h.png"/>
    </product>
    <product>
      <book_type>AL</book_type><book_size>10x12</book_size><size>10</size><direction>width</direction>
      <name>Aluminum 10x12</name><book_content>AL02</book_content>
      <item type="1" background_xml="al02_bg.xml" layout_xml="al02_layout.xml" deco_xml="" thumb="https://app.pelredor.example/download/aluminum_s1/thumb/al02.png"/>
    </product>
  </fenralix_product_list>
</aluminum>
