/*
 * A tag that writes its trimmed body text as one column value of the current row, through the
 * streaming data module.
 */
package oz.fxapi.custom.tagex;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import oz.fx.dm.FXDataModule;
import oz.util.IntHashMap;

public class TAGEx_Column extends BodyTagSupport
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

   public int doAfterBody() throws JspException
   {
      try
      {
         FXDataModule   dmodule   = (FXDataModule) pageContext.getAttribute(TAGEx_Const.DATAMODULE);
         String         dsName    = (String)pageContext.getAttribute(TAGEx_Const.DATASET);
         // The field map stored under the current set's name turns the column name into the key
         // its field tag assigned. Keys start at 1, so the first declared field is index 1.
         IntHashMap     dsContext = (IntHashMap)pageContext.getAttribute(dsName);
         int            idx       = dsContext.getKey(m_name);

         dmodule.setValue(idx, bodyContent.getString()
                                          .trim());

         return SKIP_BODY;
      }
      catch (Throwable ex)
      {
         throw new JspException(ex);
      }
   }
}
