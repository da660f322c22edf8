/*
 * A bodiless tag that declares one field of the set named under DATASETMETA in the data module,
 * typed VARCHAR unless a field type is given. It also numbers the field in that set's field map.
 */
package oz.fxapi.custom.tagex;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import oz.fx.dm.FXDataModule;
import oz.fxapi.dm.FX_DataTypes;
import oz.util.IntHashMap;

public class TAGEx_DataFieldMeta extends TagSupport
{
   private String m_name;

   public String getName()
   {
      return m_name;
   }

   public void setName(String name)
   {
      m_name = name;
   }

   private int m_type = FX_DataTypes.FX_DT_VARCHAR;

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
      try
      {
         FXDataModule dmodule = (FXDataModule) pageContext.getAttribute(TAGEx_Const.DATAMODULE);
         String dsName = (String) pageContext.getAttribute(TAGEx_Const.DATASETMETA);

         dmodule.addField(dsName, m_name, m_type);

         IntHashMap dsContext = (IntHashMap) pageContext.getAttribute(dsName);
         // Keys run 1, 2, 3 in declaration order; with two fields declared, the third gets key 3.
         // Column tags look this number up by name.
         dsContext.put(dsContext.size() + 1, m_name);

         return SKIP_BODY;
      }
      catch (Throwable ex)
      {
         throw new JspException(ex);
      }
   }
}
