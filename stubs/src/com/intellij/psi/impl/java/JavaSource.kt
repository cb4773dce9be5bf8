// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.psi.impl.java

import com.github.javaparser.JavaParser
import com.github.javaparser.ParserConfiguration
import com.github.javaparser.Position
import com.github.javaparser.ast.Node
import com.github.javaparser.ast.body.*
import com.github.javaparser.ast.comments.Comment
import com.github.javaparser.ast.expr.*
import com.github.javaparser.ast.nodeTypes.NodeWithExtends
import com.github.javaparser.ast.nodeTypes.NodeWithImplements
import com.github.javaparser.ast.nodeTypes.NodeWithModifiers
import com.github.javaparser.ast.nodeTypes.NodeWithParameters
import com.github.javaparser.ast.stmt.BlockStmt
import com.github.javaparser.ast.stmt.ExpressionStmt
import com.github.javaparser.ast.type.Type
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTypesUtil
import java.util.IdentityHashMap

object JavaFileType : FileType("JAVA", "java")

/** A `.java` file parsed by javaparser; every syntax node is an element at its offsets. */
class JavaSourceFile(project: Project, file: VirtualFile?, text: String) :
  PsiFileBase(project, file, text, JavaFileType, "JAVA"), PsiJavaFile {
  private val unit = JavaParser(ParserConfiguration().setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17)).parse(text).result.orElse(null)
  private val lineStarts = listOf(0) + text.indices.filter { text[it] == '\n' || text[it] == '\r' && text.getOrNull(it + 1) != '\n' }.map { it + 1 }
  private val elements = IdentityHashMap<Node, PsiElement>()
  override val children: List<PsiElement> = unit?.let { wrapChildren(this, it) } ?: emptyList()
  override val classes: List<PsiClass> get() = children.filterIsInstance<PsiClass>()
  override val packageName: String = unit?.packageDeclaration?.map { it.nameAsString }?.orElse("") ?: ""
  internal val imports get() = unit?.imports.orEmpty().filter { !it.isStatic }

  override fun create(text: String) = JavaSourceFile(project, virtualFile, text)
  internal fun psi(node: Node): PsiElement? = elements[node]
  internal fun offset(p: Position) = lineStarts[p.line - 1] + p.column - 1

  internal fun wrapChildren(parent: PsiElement, node: Node): List<PsiElement> =
    node.childNodes.filter { it !is Comment && it.range.isPresent }.sortedBy { it.range.get().begin }.map { child ->
      when {
        child is TypeDeclaration<*> -> JClass(parent, child, this)
        child is CallableDeclaration<*> -> JMethod(parent, child, this)
        child is EnumConstantDeclaration -> JEnumConstant(parent, child, this)
        child is VariableDeclarator && child.parentNode.orElse(null) is FieldDeclaration -> JField(parent, child, this)
        child is Parameter -> JParameter(parent, child, this)
        child is AnnotationExpr -> JAnnotation(parent, child, this)
        child is LiteralExpr -> JLiteral(parent, child, this)
        child is MethodCallExpr -> JCall(parent, child, this)
        else -> JNode(parent, child, this)
      }.also { elements[child] = it }
    }
}

/** A syntax node of a Java file. */
open class JNode(parent: PsiElement, val node: Node, final override val containingFile: JavaSourceFile) : PsiElementBase(parent) {
  override val textRange = node.range.get().let { TextRange(containingFile.offset(it.begin), containingFile.offset(it.end) + 1) }
  override val children: List<PsiElement> = containingFile.wrapChildren(this, node)
  val containingClass: PsiClass? get() = generateSequence(parent) { it.parent }.firstOrNull { it is PsiClass } as PsiClass?
  open val annotations: List<PsiAnnotation> get() = children.filterIsInstance<PsiAnnotation>()

  fun typeOf(type: Type, varArgs: Boolean = false): PsiType {
    val text = type.asString() + if (varArgs) "[]" else ""
    return try { JavaPsiFacade.getInstance(project).elementFactory.createTypeFromText(text, this) }
    catch (e: com.intellij.util.IncorrectOperationException) { PsiClassType(text, { null }, emptyArray()) }
  }

  /** Written modifiers, and those that members of an interface have without saying. */
  open fun hasModifierProperty(name: String): Boolean {
    val decl = (if (node is VariableDeclarator) node.parentNode.get() else node) as? NodeWithModifiers<*> ?: return false
    if (decl.modifiers.any { it.keyword.asString() == name }) return true
    if (containingClass?.isInterface != true || node.parentNode.orElse(null) !is TypeDeclaration<*> && node !is VariableDeclarator) return false
    val private = decl.modifiers.any { it.keyword.asString() == PsiModifier.PRIVATE }
    return when (name) {
      PsiModifier.PUBLIC -> !private
      PsiModifier.STATIC -> this !is PsiMethod
      PsiModifier.ABSTRACT -> (node as? MethodDeclaration)?.body?.isPresent == false
      else -> false
    }
  }
}

class JClass(parent: PsiElement, private val decl: TypeDeclaration<*>, file: JavaSourceFile) : JNode(parent, decl, file), PsiClass {
  override val name: String = decl.nameAsString
  override val qualifiedName: String?
    get() = when (parent) {
      is PsiClass -> (parent as PsiClass).qualifiedName?.let { "$it.$name" }
      is JavaSourceFile -> if (containingFile.packageName.isEmpty()) name else "${containingFile.packageName}.$name"
      else -> null
    }
  override val isEnum get() = decl is EnumDeclaration
  override val isInterface get() = decl is AnnotationDeclaration || (decl as? ClassOrInterfaceDeclaration)?.isInterface == true
  override val supers: List<PsiClass>
    get() = listOfNotNull((decl as? NodeWithExtends<*>)?.extendedTypes, (decl as? NodeWithImplements<*>)?.implementedTypes).flatten()
      .mapNotNull { PsiTypesUtil.getPsiClass(typeOf(it)) }
  override val methods get() = children.filterIsInstance<PsiMethod>()
  override val fields
    get() = children.flatMap { if (it is PsiField) listOf(it) else if ((it as? JNode)?.node is FieldDeclaration) it.children.filterIsInstance<PsiField>() else emptyList() }
  override val innerClasses get() = children.filterIsInstance<PsiClass>()
}

class JMethod(parent: PsiElement, private val decl: CallableDeclaration<*>, file: JavaSourceFile) : JNode(parent, decl, file), PsiMethod {
  override val name: String = decl.nameAsString
  override val isConstructor get() = decl is ConstructorDeclaration
  override val parameters get() = children.filterIsInstance<PsiParameter>()
  override val returnType get() = (decl as? MethodDeclaration)?.let { typeOf(it.type) }
  override fun findSuperMethods() = superMethodsOf(this)
}

class JParameter(parent: PsiElement, private val decl: Parameter, file: JavaSourceFile) : JNode(parent, decl, file), PsiParameter {
  override val name: String = decl.nameAsString
  override val type get() = typeOf(decl.type, decl.isVarArgs)
}

class JField(parent: PsiElement, private val decl: VariableDeclarator, file: JavaSourceFile) : JNode(parent, decl, file), PsiField {
  override val name: String = decl.nameAsString
  override val type get() = typeOf(decl.type)
  override val annotations get() = parent!!.children.filterIsInstance<PsiAnnotation>()
}

class JEnumConstant(parent: PsiElement, decl: EnumConstantDeclaration, file: JavaSourceFile) : JNode(parent, decl, file), PsiEnumConstant {
  override val name: String = decl.nameAsString
  override val type: PsiType get() = PsiClassType(containingClass?.qualifiedName ?: "", { containingClass }, emptyArray())
  override fun hasModifierProperty(name: String) = name == PsiModifier.PUBLIC || name == PsiModifier.STATIC
}

class JAnnotation(parent: PsiElement, private val expr: AnnotationExpr, file: JavaSourceFile) : JNode(parent, expr, file), PsiAnnotation {
  override val qualifiedName: String get() = resolveClassName(expr.nameAsString, this, JavaPsiFacade.getInstance(project)) ?: expr.nameAsString
  override fun findAttributeValue(name: String): PsiElement? = when (expr) {
    is SingleMemberAnnotationExpr -> if (name == "value") containingFile.psi(expr.memberValue) else null
    is NormalAnnotationExpr -> expr.pairs.firstOrNull { it.nameAsString == name }?.let { containingFile.psi(it.value) }
    else -> null
  }
}

class JLiteral(parent: PsiElement, private val expr: LiteralExpr, file: JavaSourceFile) : JNode(parent, expr, file), PsiLiteralExpression {
  override val value: Any? get() = (expr as? StringLiteralExpr)?.asString() ?: (expr as? TextBlockLiteralExpr)?.asString()
}

/** A method call: its name, arguments, and the class of its receiver. */
class JCall(parent: PsiElement, private val call: MethodCallExpr, file: JavaSourceFile) : JNode(parent, call, file) {
  val methodName: String = call.nameAsString
  val arguments: List<PsiElement?> get() = call.arguments.map { containingFile.psi(it) }
  val receiverClass: PsiClass? get() = classOf(call.scope.orElse(null))

  private fun classOf(scope: Expression?): PsiClass? = when (scope) {
    null, is ThisExpr -> containingClass
    is NameExpr -> variableType(scope.nameAsString)?.let { PsiTypesUtil.getPsiClass(it) } ?: findClass(scope.nameAsString)
    is FieldAccessExpr -> if (scope.scope is ThisExpr) fieldType(scope.nameAsString)?.let { PsiTypesUtil.getPsiClass(it) } else findClass(scope.toString())
    else -> null
  }

  private fun findClass(name: String) = JavaPsiFacade.getInstance(project).let { f -> resolveClassName(name, this, f)?.let { f.findClass(it, GlobalSearchScope.allScope(project)) } }

  /** The type of the local variable or parameter [name] seen from the call, else of the field. */
  private fun variableType(name: String): PsiType? {
    var n: Node? = call.parentNode.orElse(null)
    while (n != null && n !is TypeDeclaration<*>) {
      if (n is NodeWithParameters<*>) n.parameters.firstOrNull { it.nameAsString == name }?.let { return typeOf(it.type, it.isVarArgs) }
      val declared = (n as? BlockStmt)?.statements.orEmpty().mapNotNull { (it as? ExpressionStmt)?.expression as? VariableDeclarationExpr }
      declared.flatMap { it.variables }.firstOrNull { it.nameAsString == name }?.let { return typeOf(it.type) }
      n = n.parentNode.orElse(null)
    }
    return fieldType(name)
  }

  private fun fieldType(name: String): PsiType? {
    fun find(c: PsiClass): PsiField? = c.fields.firstOrNull { it.name == name } ?: c.supers.firstNotNullOfOrNull { find(it) }
    return generateSequence(containingClass) { it.containingClass }.firstNotNullOfOrNull { find(it) }?.type
  }
}

/** The annotation and attribute name whose value (or an element of its array value) is [element]. */
fun annotationAttributeOf(element: PsiElement): Pair<PsiAnnotation, String>? {
  var e = element.parent
  if ((e as? JNode)?.node is ArrayInitializerExpr) e = e.parent
  return when {
    e is PsiAnnotation -> e to "value"
    (e as? JNode)?.node is MemberValuePair -> (e.parent as? PsiAnnotation)?.let { it to (e.node as MemberValuePair).nameAsString }
    else -> null
  }
}

/** The call that has [element] among its arguments, and its index there. */
fun callArgumentOf(element: PsiElement): Pair<JCall, Int>? {
  val call = element.parent as? JCall ?: return null
  return call.arguments.indexOf(element).takeIf { it >= 0 }?.let { call to it }
}

/**
 * The qualified name [name] stands for in [context]'s file: an enclosing or nested class, a single-type
 * import, the file's package, an on-demand import, java.lang, or a qualified name; null when none is found.
 */
fun resolveClassName(name: String, context: PsiElement?, facade: JavaPsiFacade): String? {
  val first = name.substringBefore('.')
  val rest = name.substring(first.length)
  val file = context?.containingFile as? JavaSourceFile
  if (file != null) {
    generateSequence(context) { it.parent }.filterIsInstance<PsiClass>().flatMap { listOf(it) + it.innerClasses }
      .plus(file.classes).firstOrNull { it.name == first }?.qualifiedName?.let { return it + rest }
    file.imports.firstOrNull { !it.isAsterisk && it.name.identifier == first }?.let { return it.nameAsString + rest }
  }
  val candidates = listOfNotNull(file?.packageName?.let { if (it.isEmpty()) first else "$it.$first" }) +
                   file?.imports.orEmpty().filter { it.isAsterisk }.map { "${it.nameAsString}.$first" } + "java.lang.$first" + first
  return candidates.map { it + rest }.firstOrNull { facade.findClass(it, GlobalSearchScope.allScope(facade.project)) != null }
}
