<%@ page trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://oz/fxapi/tagex" prefix="ozx" %>
<%-- Test page of the tagex library; ?fail=1 sends the error tag after the first master record. --%>
<ozx:dataModule isSDM="${param.sdm}" isCompressed="${param.compressed}" isConcurrent="${param.concurrent}">
  <ozx:parameter name="p1" fieldType="INTEGER">7</ozx:parameter>
  <ozx:dataSetMeta name="Maker">
    <ozx:dataFieldMeta name="name" fieldType="VARCHAR"/>
  </ozx:dataSetMeta>
  <ozx:dataSetMeta name="Car" masterSetName="Maker">
    <ozx:dataFieldMeta name="id" fieldType="INTEGER"/>
    <ozx:dataFieldMeta name="name" fieldType="VARCHAR"/>
  </ozx:dataSetMeta>
  <ozx:dataSet name="Maker">
    <ozx:record>
      <ozx:column name="name">A</ozx:column>
      <ozx:dataSet name="Car">
        <ozx:record><ozx:column name="id">1</ozx:column><ozx:column name="name">A-car</ozx:column></ozx:record>
      </ozx:dataSet>
    </ozx:record>
<% if (null != request.getParameter("fail")) { %>
    <ozx:error>Stopped by the page.</ozx:error>
<% } %>
    <ozx:record>
      <ozx:column name="name">B</ozx:column>
      <ozx:dataSet name="Car">
        <ozx:record><ozx:column name="id">2</ozx:column><ozx:column name="name">B-car</ozx:column></ozx:record>
      </ozx:dataSet>
    </ozx:record>
  </ozx:dataSet>
</ozx:dataModule>
