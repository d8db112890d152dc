/*
 * Checks the convert macro, which builds one case class from another by matching field names. The
 * tests cover field order, which constructor is chosen, default values, rebuilding collections and
 * handling Option fields. They also cover converting elements through implicits and
 * annotation-chosen policies for unwrapping Option. The companion object holds the fixtures and
 * the implicit X-to-Y conversion the element tests need. One test compiles source at run time with
 * a toolbox to observe a compile-time error.
 */
package com.github.privotec.convertible

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.language.implicitConversions
import scala.reflect.runtime.currentMirror
import scala.tools.reflect.{ToolBox, ToolBoxError}

object ConvertTest {
  case class Person(name: String, age: Int, email: String)
  case class Named(age: Int, name: String)
  case class Wide(age: Int, name: String, email: String) {
    /**
     * The fewest-params test expects this one-parameter constructor to be picked over the primary
     * one, so name and email come out as "aux" and "none".
     */
    def this(age: Int) = this(age, "aux", "none")
  }
  /**
   * Named has no note or extra, so converting from Named fills them from these defaults, while age
   * and name still come across by name.
   */
  case class WithDefaults(age: Int, note: String = "dflt", extra: Int = 42, name: String)

  case class X(n: Int)
  case class Y(n: Int)
  case class Tags(tags: List[String])
  case class TagVector(tags: Vector[String])
  case class Xs(items: List[X])
  case class Ys(items: Vector[Y])
  case class MaybeX(item: Option[X])
  case class MaybeY(item: Option[Y])
  case class MaybeName(name: Option[String])
  case class Name(name: String)
  case class AnyName(name: Any)
  case class PlainY(item: Y)
  case class PlainX(item: X)

  /**
   * Both the collection and Option tests find this companion implicit when an X must become a Y.
   */
  implicit val xToY: X => Y = x => convert[X, Y](x)
}

class ConvertTest {
  import ConvertTest._

  @Test def sameNamedFieldsInAnyOrderAndSourceEvaluatedOnce(): Unit = {
    var evaluations = 0
    // The block bumps the counter each time it runs, so a count of 1 shows the source expression
    // is evaluated once although two fields are read from it.
    val named = convert[Person, Named] { evaluations += 1; Person("ann", 30, "a@b") }
    assertEquals(Named(30, "ann"), named)
    assertEquals(1, evaluations)
  }

  @Test def fewestParamsConstructorThatFitsWins(): Unit =
    assertEquals(new Wide(30), convert[Person, Wide](Person("ann", 30, "a@b")))

  @Test def noMatchingConstructorFailsTheBuild(): Unit = {
    val toolBox = currentMirror.mkToolBox()
    // Compiling at run time turns the expected compile error into a catchable ToolBoxError; Person
    // needs email, which Named lacks and Person gives no default for.
    val error = assertThrows(classOf[ToolBoxError], () => toolBox.compile(toolBox.parse(
      "import com.github.privotec.convertible._, ConvertTest._; convert[Named, Person](Named(1, \"a\"))")))
    assertTrue(error.getMessage.contains("Cannot find constructor with params names matching available fields"))
  }

  @Test def missingFieldsTakeTheirDefaults(): Unit =
    assertEquals(WithDefaults(7, "dflt", 42, "cy"), convert[Named, WithDefaults](Named(7, "cy")))

  @Test def seqRebuiltIntoParamCollectionType(): Unit =
    assertEquals(TagVector(Vector("a", "b")), convert[Tags, TagVector](Tags(List("a", "b"))))

  @Test def seqElementsConvertedThroughImplicit(): Unit =
    assertEquals(Ys(Vector(Y(1), Y(2))), convert[Xs, Ys](Xs(List(X(1), X(2)))))

  @Test def optionElementConvertedThroughImplicit(): Unit = {
    assertEquals(MaybeY(Some(Y(1))), convert[MaybeX, MaybeY](MaybeX(Some(X(1)))))
    assertEquals(MaybeY(None), convert[MaybeX, MaybeY](MaybeX(None)))
  }

  @UnwrapOptionPolicyGet
  def unwrapGet(a: MaybeName): Name = convert[MaybeName, Name](a)

  /**
   * The None case below expects NoSuchElementException here, so Get governs when both policies are
   * present.
   */
  @UnwrapOptionPolicyGet @UnwrapOptionPolicyOrNull
  def unwrapBoth(a: MaybeName): Name = convert[MaybeName, Name](a)

  @UnwrapOptionPolicyGet
  def unwrapGetConverted(a: MaybeX): PlainY = convert[MaybeX, PlainY](a)

  @Test def optionFieldIntoPlainParamByEnclosingAnnotation(): Unit = {
    assertEquals(Name("ann"), unwrapGet(MaybeName(Some("ann"))))
    assertThrows(classOf[NoSuchElementException], () => unwrapGet(MaybeName(None)))
    assertThrows(classOf[NoSuchElementException], () => unwrapBoth(MaybeName(None)))
    assertEquals(PlainY(Y(3)), unwrapGetConverted(MaybeX(Some(X(3)))))
    // The annotation on a local val sets the policy for the convert in its initializer.
    @UnwrapOptionPolicyOrNull val orNull = convert[MaybeName, Name](MaybeName(None))
    assertEquals(Name(null), orNull)
    // Under the No policy the whole Option goes into the Any field; the unannotated None case
    // below yields the same shape.
    @UnwrapOptionPolicyNo val no = convert[MaybeName, AnyName](MaybeName(Some("ann")))
    assertEquals(AnyName(Some("ann")), no)
    assertEquals(AnyName(None), convert[MaybeName, AnyName](MaybeName(None)))
  }

  @Test def plainFieldWrappedInOption(): Unit = {
    assertEquals(MaybeName(Some("ann")), convert[Name, MaybeName](Name("ann")))
    // A null plain value becomes None, not Some(null).
    assertEquals(MaybeName(None), convert[Name, MaybeName](Name(null)))
    assertEquals(MaybeY(Some(Y(2))), convert[PlainX, MaybeY](PlainX(X(2))))
    implicit def own(s: String): Option[String] = Some(s + "!")
    // With wrapping turned off, the String-to-Option step falls to the local implicit above, and
    // its added "!" proves it was used.
    @DoNotWrapInOption val unwrapped = convert[Name, MaybeName](Name("ann"))
    assertEquals(MaybeName(Some("ann!")), unwrapped)
  }

  @Test def otherPlainTypePassedToImplicitConversion(): Unit = {
    // No policy covers Y to X, so this local implicit is applied and Y(2) becomes X(20).
    implicit def adapt(y: Y): X = X(y.n * 10)
    assertEquals(PlainX(X(20)), convert[PlainY, PlainX](PlainY(Y(2))))
  }
}
