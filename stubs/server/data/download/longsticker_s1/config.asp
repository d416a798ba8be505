<!-- Stands in for the shop's long sticker config (longsticker_s1/config.asp): its options (book_size, product_count) and its products, each with its page designs as item elements (type, xml = the page's design file, thumb). -->
<config>
  <fenralix_product_option>
    <option book_size="5x20" product_count="1"/>
  </fenralix_product_option>
  <fenralix_product_list>
    <product>
      <code>LS01</code>
      <name>기본 롱스티커</name>
      <book_type>longsticker</book_type>
      <book_size>5x20</book_size>
      <version>1</version>
      <size>20</size>
      <sale_price>3000</sale_price>
      <need_img>2</need_img>
      <item type="page" xml="ls01.xml" thumb="ls01.png"/>
    </product>
  </fenralix_product_list>
</config>
