/*
 * A bodiless tag that builds one field from its name and a type code resolved from the type text.
 * It adds the field to the set metadata that the enclosing metadata tag last stored in the page.
 */
package oz.fxapi.custom.tag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import oz.fxapi.dm.FX_DataFieldMeta;
import oz.fxapi.dm.FX_DataSetMeta;
import oz.fxapi.dm.FX_DataTypes;

public class TAG_DataFieldMeta extends TagSupport
{
   private static final long serialVersionUID = -7415833659675173151L;

   private String            m_name;

   public String getName()
   {
      return m_name;
   }

   public void setFieldName(String name)
   {
      m_name = name;
   }

   private int m_type;

   public int getType()
   {
      return m_type;
   }

   public void setFieldType(String type)
   {
      m_type = FX_DataTypes.getDataType(type);
   }

   public int doStartTag() throws JspException
   {
      FX_DataFieldMeta field = new FX_DataFieldMeta(getName(), getType());
      // A set metadata tag must already have stored its metadata under this key in the same page.
      FX_DataSetMeta meta = (FX_DataSetMeta) pageContext.getAttribute(TAG_Const.DATASETMETA);
      meta.addDataFieldMeta(field);

      return SKIP_BODY;
   }

}
