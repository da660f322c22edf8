/*
 * A tag that adds one named parameter to the page's data module, typed VARCHAR unless a field type
 * is given. The parameter's value is the trimmed body text.
 */
package oz.fxapi.custom.tagex;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import oz.fx.dm.FXDataModule;
import oz.fxapi.dm.FX_DataTypes;

public class TAGEx_Parameter extends BodyTagSupport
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
      return EVAL_BODY_BUFFERED;
   }

   public int doAfterBody() throws JspException
   {
      try
      {
         FXDataModule dmodule = (FXDataModule) pageContext.getAttribute(TAGEx_Const.DATAMODULE);
         
         // The body is read once here, and returning SKIP_BODY prevents another evaluation, so
         // each tag adds exactly one parameter.
         dmodule.addParameter(getName(), getType(), bodyContent.getString()
                                                               .trim());
         
         return SKIP_BODY;
      }
      catch (Throwable ex)
      {
         throw new JspException(ex);
      }
   }
}
