<!-- Stands in for the shop's mask layout list (mask_s1/layout.asp): its version and one layout element per layout (code, type, file, thumbnail, info = "^"-separated sizes whose fields 4 and 5 are the mask's width and height in mm, extra). -->
<layouts>
  <update_version>1</update_version>
  <layout code="L1" type="" file="mask_l1.xml" thumbnail="mask_l1.png" info="0^0^100^60^180^110" extra=""/>
</layouts>
