/*
 * A tag that creates an empty record and appends it to the innermost open data set on the DATASET
 * stack. It keeps the record so that nested column tags can fill it.
 */
package oz.fxapi.custom.tag;

import java.util.Stack;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import oz.fxapi.dm.FX_DataSet;
import oz.fxapi.dm.FX_Record;

public class TAG_Record extends BodyTagSupport
{
   private static final long serialVersionUID = 2113635525089382822L;

   private FX_Record         m_record;

   public FX_Record getRecord()
   {
      return m_record;
   }

   @SuppressWarnings("unchecked")
   public int doStartTag() throws JspException
   {
      m_record = new FX_Record();

      Stack<FX_DataSet> stack = (Stack<FX_DataSet>) pageContext.getAttribute(TAG_Const.DATASET);
      // The tag must sit inside a data set tag, whose start has pushed the set and created the
      // stack.
      FX_DataSet ds = stack.peek();
      ds.addRecord(m_record);

      return EVAL_BODY_BUFFERED;
   }
}
