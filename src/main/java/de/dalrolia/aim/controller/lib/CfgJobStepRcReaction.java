package de.dalrolia.aim.controller.lib;

import java.util.Collections;
import java.util.Iterator;

/**
 * The reaction of a job step to a return-code class (IN_RCCLASS +
 * RCC_REACTION in the job configuration). The text is one of
 * <ul>
 * <li><code>NEXT_JOB_STEP</code>: go on with the next job step</li>
 * <li><code>ON_JS_RETRY_FULL &lt;function&gt; [NAME=VALUE ...]</code>: call the
 * function once the retries of the step are used up</li>
 * <li><code>&lt;function&gt; [NAME=VALUE ...]</code>: call the function instead</li>
 * </ul>
 * The function runs as a new level of the step; the NAME=VALUE words are the
 * parameters of that level.
 */
public class CfgJobStepRcReaction
{
  /** kind of reaction */
  public enum Action
  {
    FCTN, ON_JS_RETRY_FULL, NEXT_JOB_STEP
  }

  private Action action;
  /** the reaction text without the parameters */
  private String name;
  /** the function of the new level */
  private String fctn;
  /** parameters of the new level, null if none */
  private Attributes<String> par = null;

  /**
   * @param spec the RCC_REACTION text
   * @throws ParameterException if the text is empty or a function is missing
   */
  public CfgJobStepRcReaction(String spec) throws ParameterException
  {
    Attributes<String> words = new Attributes<String>(spec, Attributes.Type.POS);
    if (words.size() == 0)
      throw new ParameterException("no rc reaction given");
    String first = words.remove(0).toString();
    if (first.equalsIgnoreCase("NEXT_JOB_STEP"))
    {
      action = Action.NEXT_JOB_STEP;
      fctn = name = "NEXT_JOB_STEP";
    }
    else if (first.equalsIgnoreCase("ON_JS_RETRY_FULL"))
    {
      if (words.size() == 0 || words.elementAt(0).get() != null)
        throw new ParameterException("no function for ON_JS_RETRY_FULL: " + spec);
      action = Action.ON_JS_RETRY_FULL;
      fctn = words.remove(0).getName();
      name = "ON_JS_RETRY_FULL " + fctn;
    }
    else
    {
      action = Action.FCTN;
      fctn = name = first;
    }
    while (words.size() > 0)
      addPar(words.remove(0));
  }

  public Action getAction()
  {
    return action;
  }

  /** @return the reaction text without the parameters */
  public String getName()
  {
    return name;
  }

  /** @return the function called at the new level */
  String getFctn()
  {
    return fctn;
  }

  /** @return the parameters, null if there are none */
  public Attributes<String> getPar()
  {
    return par;
  }

  public Iterator<Attribute<String>> getParIt()
  {
    if (par == null)
      return Collections.<Attribute<String>>emptyList().iterator();
    return par.iterator(0);
  }

  public void addPar(Attribute<String> a)
  {
    if (par == null)
      par = new Attributes<String>(Attributes.Type.PAR);
    par.put(a);
  }

  @Override
  public String toString()
  {
    return par == null ? name : name + ' ' + par;
  }
}
