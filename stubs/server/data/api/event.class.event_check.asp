<!-- Stands in for the shop's event check (api/event.class.asp?mode=event_check): product_price
     events (size, discount_price, limit_count) and delivery_price events (book_type, size, cover,
     price, coupon_use). -->
<events>
  <product_price>
    <event size="8x8" discount_price="3000" limit_count="1"/>
  </product_price>
  <delivery_price>
    <event book_type="H" size="8x8" cover="H" price="0" coupon_use="1"/>
  </delivery_price>
</events>
