<!-- Stands in for the shop's aluminum frame prices: frame (size) of paper (type: "frame") of direction (type: "width", "height")
     of file (code, selling_price, discount_price, display_name; its text is the description). -->
<aluminum>
  <frame size="8x10">
    <paper type="frame">
      <direction type="height">
        <file code="AL01" selling_price="29000" discount_price="25000" display_name="Aluminum 8x10">Silver frame</file>
      </direction>
      <direction type="width">
        <file code="AL01" selling_price="29000" discount_price="25000" display_name="Aluminum 8x10">Silver frame</file>
      </direction>
    </paper>
  </frame>
  <frame size="10x12">
    <paper type="frame">
      <direction type="width">
        <file code="AL02" selling_price="39000" discount_price="34000" display_name="Aluminum 10x12">Silver frame</file>
      </direction>
    </paper>
  </frame>
</aluminum>
