/*
 * Adds one parameter, built from the tag's name, type and body text, to the data module that an
 * enclosing data module tag stored under DATAMODULE. The attributes are set first, then the
 * buffered body is read once in doAfterBody.
 */
package oz.fxapi.custom.tag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import oz.fxapi.dm.FX_DataModule;
import oz.fxapi.dm.FX_DataTypes;
import oz.fxapi.dm.FX_Parameter;

public class TAG_Parameter extends BodyTagSupport
{
   private static final long serialVersionUID = -2107158474109047548L;

   private String            m_name;

   public String getName()
   {
      return m_name;
   }

   public void setName(String name)
   {
      m_name = name;
   }

   /**
    * Stays 0 unless fieldType is set.
    */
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
      // Buffering the body is what lets doAfterBody read it through bodyContent.
      return EVAL_BODY_BUFFERED;
   }

   /**
    * The trimmed body text becomes the value of a parameter added to the module under DATAMODULE.
    */
   public int doAfterBody() throws JspException
   {
      FX_Parameter param = new FX_Parameter(getName(), getType(), bodyContent.getString()
                                                                             .trim());

      // A module must already be stored here; without one, dm is null and the next call throws.
      FX_DataModule dm = (FX_DataModule) pageContext.getAttribute(TAG_Const.DATAMODULE);
      dm.addParameter(param);
      
      // Skipping the body means each tag adds exactly one parameter.
      return SKIP_BODY;
   }
}
