/*
 * Defines a blackbox macro, `convert`, that builds a B from an A by matching the names of B's
 * constructor parameters against the names of A's accessors. Annotations on the definition that
 * encloses the call choose how an Option field feeds a non-Option parameter, and whether a plain
 * field is wrapped into an Option parameter. The macro picks the smallest constructor it can fill,
 * then generates one named argument per matched parameter. Where Seq or Option element types
 * differ, it converts them through an implicit function found at the call site.
 */
package com.github.privotec

import scala.annotation.StaticAnnotation
import scala.language.experimental.macros
import scala.reflect.macros.blackbox

package object convertible {
  /**
   * Chosen once per expansion: Get wins over OrNull when both annotations are present, and No is
   * the fallback when neither is found.
   */
  sealed trait UnwrapOptionPolicy

  object UnwrapOptionPolicy {
    case object No extends UnwrapOptionPolicy
    case object OrNull extends UnwrapOptionPolicy
    case object Get extends UnwrapOptionPolicy
  }

  class UnwrapOptionPolicyNo extends StaticAnnotation
  class UnwrapOptionPolicyOrNull extends StaticAnnotation
  class UnwrapOptionPolicyGet extends StaticAnnotation
  /**
   * When present, the Option-wrapping case below is skipped, so a plain field is passed unchanged
   * to an Option parameter.
   */
  class DoNotWrapInOption extends StaticAnnotation

  def convert[A, B](a: A): B = macro convertImpl[A, B]

  def convertImpl[A: c.WeakTypeTag, B: c.WeakTypeTag](c: blackbox.Context)(a: c.Expr[A]): c.Expr[B] = {
    import c.universe._

    // The owner is the definition that contains the convert call, so annotating that method sets
    // the policies for every call inside it.
    val ownerAnnotations = c.internal.enclosingOwner.annotations

    val unwrapOptionPolicy = ownerAnnotations
      .find(_.tree.tpe <:< typeOf[UnwrapOptionPolicyGet])
      .map(_ => UnwrapOptionPolicy.Get)
      .orElse(
        ownerAnnotations
          .find(_.tree.tpe <:< typeOf[UnwrapOptionPolicyOrNull])
          .map(_ => UnwrapOptionPolicy.OrNull)
      )
      .getOrElse(UnwrapOptionPolicy.No)

    val wrapInOption = ownerAnnotations
      .find(_.tree.tpe <:< typeOf[DoNotWrapInOption])
      .map(_ => false)
      .getOrElse(true)

    val aType = weakTypeOf[A]
    val bType = weakTypeOf[B]

    // Only accessors declared directly on A (decls, not inherited members) are collected, keyed by
    // decoded name and mapped to their result type.
    val availableFields: Map[String, Type] = aType.decls
      .collect {
        case m if m.isMethod && m.asMethod.isAccessor => m.name.decodedName.toString -> m.info.resultType
      }
      .toMap

    // Sorting by total parameter count makes find return the smallest fitting constructor: with
    // B(x: Int) and B(x: Int, y: String), and A having x and y, the one-parameter constructor
    // wins.
    val matchingConstructor = bType.decls
      .collect {
        case m if m.isConstructor => m.asMethod
      }
      .toVector
      .sortBy(method => method.paramLists.map(_.size).sum)
      .find(constructor => {
        constructor.paramLists.forall(_.forall { param =>
          availableFields.contains(param.name.decodedName.toString) || param.asTerm.isParamWithDefault
        })
      })
      .getOrElse(c.abort(c.enclosingPosition, "Cannot find constructor with params names matching available fields"))

    val exprs = for (params <- matchingConstructor.paramLists) yield {
      for (param <- params) yield {
        val name = param.asTerm.name
        // The type symbol's name turned into a term, so a List[Int] parameter yields List, used as
        // the companion in the generated code.
        val paramCompanion = param.typeSignature.typeSymbol.name.toTermName
        availableFields.get(param.name.decodedName.toString) match {
          case Some(field) =>
            // This is exact type equality, so a subtype or an alias that is not equal falls
            // through to the Seq and Option checks.
            if (field.resultType == param.typeSignature) {
              println("Field and param have same type")
              q"""$name = tmp.$name"""
            } else {
              (field.resultType.baseType(typeOf[Seq[_]].typeSymbol), param.typeSignature.baseType(typeOf[Seq[_]].typeSymbol)) match {
                case (TypeRef(_, _, List(fieldInner)), TypeRef(_, _, List(paramInner))) =>
                  println("Both are seq")
                  if (paramInner == fieldInner) {
                    // paramCompanion is the param type's companion, e.g. List gives List.empty ++ tmp.x,
                    // rebuilding into the param's collection type.
                    q"""$name = $paramCompanion.empty ++ tmp.$name"""
                  } else {
                    // Each element goes through an implicit fieldInner => paramInner; if none is
                    // in scope at the expansion site, compilation fails there.
                    q"""$name = $paramCompanion.empty ++ tmp.$name.map { v =>
                       val converter = implicitly[$fieldInner => $paramInner]
                       converter(v) }"""
                  }
                case (TypeRef(_, _, List(_)), NoType) =>
                  println("Field is seq")
                  q"""$name = tmp.$name"""
                case (NoType, _) =>
                  (field.resultType.baseType(typeOf[Option[_]].typeSymbol), param.typeSignature.baseType(typeOf[Option[_]].typeSymbol)) match {
                    case (TypeRef(_, _, List(fieldInner)), TypeRef(_, _, List(paramInner))) =>
                      println("Both are options")
                      q"""$name = tmp.$name.map { v =>
                             val converter = implicitly[$fieldInner => $paramInner]
                             converter(v) }"""
                    // Under Get, a None field throws NoSuchElementException at runtime; under
                    // OrNull, the parameter type must accept null.
                    case (TypeRef(_, _, List(fieldInner)), NoType) =>
                      println("Field is option")
                      val paramMapped = if (fieldInner == param.typeSignature.resultType) {
                        q"""tmp.$name"""
                      } else {
                        q"""tmp.$name.map { v =>
                               val converter = implicitly[$fieldInner => ${param.typeSignature.resultType}]
                               converter(v) }"""
                      }
                      unwrapOptionPolicy match {
                        case UnwrapOptionPolicy.No =>
                          q"""$name = tmp.$name"""
                        case UnwrapOptionPolicy.Get =>
                          q"""$name = $paramMapped.get"""
                        case UnwrapOptionPolicy.OrNull =>
                          q"""$name = $paramMapped.orNull"""
                      }
                    case (NoType, TypeRef(_, _, List(paramInner))) if wrapInOption => {
                      println("Param is option and wrapInOption is true")
                      if (field.resultType == paramInner) {
                        // Option(...) turns a null field into None.
                        q"""$name = Option(tmp.$name)"""
                      } else {
                        q"""$name = {
                           val converter = implicitly[${field.resultType} => $paramInner]
                           Option(tmp.$name).map(converter(_)) }"""
                      }
                    }
                    // Every other combination passes the field as it is and leaves the compiler to
                    // accept or reject the types.
                    case _ => {
                      q"""$name = tmp.$name"""
                    }
                  }
              }
            }
          // Only reached for params with a default, because of the constructor filter; left out of
          // the call below, so Scala applies the default.
          case None => EmptyTree
        }
      }
    }

    // tmp evaluates the source expression once, however many fields read it; ...exprs splices one
    // argument list per parameter list, with EmptyTree entries dropped.
    val tree = q"""{
      val tmp = $a
      new $bType(...${exprs.map(_.filterNot(_.isEmpty))})
    }"""
    // The generated tree is printed during compilation, each time the macro expands.
    println(tree)
    c.Expr[B](tree)
  }
}
