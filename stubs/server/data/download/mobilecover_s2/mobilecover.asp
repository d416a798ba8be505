<?xml version="1.0" encoding="utf-8"?>
<!-- Stands in for the shop's Galaxy Note9 case list (app.cydavan.CaseDataLoader), in the form of the
     case list mobilecover/mobilecover1.1.xml: its version, the phone ("Note9s", the size the Note9
     screens name it by) and the cases (id, name, path: the case's folder here, type 1 hard). -->
<mobilecover>
	<version>1.0</version>
	<phone size="Note9s" name="갤럭시노트9[하드]" cover="note9.png" selling_price="17000" discount_price="14900" page_price="0" case_type="m_case"/>
	<case id="n01" name="사진 1매(노트9)" path="hard_n01" size="1.2" version="1" hot="Y" desc="사진 한 장을 가득 채우는 노트9 케이스" type="1"/>
</mobilecover>
