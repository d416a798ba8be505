<!-- Stands in for the shop's mask config (mask_s1/config.asp): its version and one mask element per mask (its titles with their subtitles and prices in won, styles and layouts as "^"-separated lists, font, category, size and its first layout file). -->
<config>
  <update_version>1</update_version>
  <mask titles="KIDS^ADULT" subtitles="소형^대형" prices="5000^6000" style_codes="W^B" style_labels="흰색^검정" layout_codes="L1" layout_labels="사진 두 장" font_name="" font_code="" category="mask" size="12" layout="mask_l1.xml" thumbnail="mask_l1.png"/>
</config>
