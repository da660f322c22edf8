<%@ page trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://oz/fxapi/tag" prefix="oz" %>
<%-- Test page of the tag library; ?column=X names a column that the meta lacks, so send fails. --%>
<oz:dataModule>
  <oz:parameter name="p1" fieldType="INTEGER">7</oz:parameter>
  <oz:dataSetMeta name="Maker">
    <oz:dataFieldMeta fieldName="name" fieldType="VARCHAR"/>
  </oz:dataSetMeta>
  <oz:dataSetMeta name="Car" masterSetName="Maker">
    <oz:dataFieldMeta fieldName="id" fieldType="INTEGER"/>
    <oz:dataFieldMeta fieldName="name" fieldType="VARCHAR"/>
  </oz:dataSetMeta>
  <oz:dataSet name="Maker">
    <oz:record>
      <oz:column name="name${param.column}">A</oz:column>
      <oz:dataSet name="Car">
        <oz:record><oz:column name="id">1</oz:column><oz:column name="name">A-car</oz:column></oz:record>
      </oz:dataSet>
    </oz:record>
    <oz:record>
      <oz:column name="name">B</oz:column>
      <oz:dataSet name="Car">
        <oz:record><oz:column name="id">2</oz:column><oz:column name="name">B-car</oz:column></oz:record>
      </oz:dataSet>
    </oz:record>
  </oz:dataSet>
  <oz:send isSDM="${param.sdm}" isCompressed="${param.compressed}">
    <oz:error>The data module could not be sent.</oz:error>
  </oz:send>
</oz:dataModule>
