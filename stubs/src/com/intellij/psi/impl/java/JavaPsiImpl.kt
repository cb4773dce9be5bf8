// Stand-in of the host IDE's API.
package com.intellij.psi.impl.java

import com.github.javaparser.JavaParser
import com.github.javaparser.ParserConfiguration
import com.github.javaparser.ast.Node
import com.github.javaparser.ast.body.*
import com.github.javaparser.ast.comments.Comment
import com.github.javaparser.ast.expr.*
import com.github.javaparser.ast.nodeTypes.*
import com.github.javaparser.ast.stmt.*
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTypesUtil
import com.intellij.util.IncorrectOperationException
import java.lang.reflect.Modifier
import java.util.IdentityHashMap

object JavaFileType : FileType("JAVA", "java")

/** A `.java` file parsed by javaparser; every syntax node is an element. */
class JavaSourceFile(project: Project, file: VirtualFile?, text: String) : PsiFileBase(project, file, text, JavaFileType, "JAVA"), PsiJavaFile {
  private val unit = JavaParser(ParserConfiguration().setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17)).parse(text).result.orElse(null)
  private val lineStarts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
  private val elements = IdentityHashMap<Node, PsiElement>()
  override val children = unit?.let { wrapChildren(this, it) }.orEmpty()
  override val classes get() = children.filterIsInstance<PsiClass>()
  override val packageName: String = unit?.packageDeclaration?.map { it.nameAsString }?.orElse("") ?: ""
  internal val imports get() = unit?.imports.orEmpty().filter { !it.isStatic }

  override fun create(text: String) = JavaSourceFile(project, virtualFile, text)
  internal fun psi(node: Node) = elements[node]

  internal fun wrapChildren(parent: PsiElement, node: Node): List<PsiElement> =
    node.childNodes.filter { it !is Comment && it.range.isPresent }.sortedBy { it.range.get().begin }.map { child ->
      when (child) {
        is TypeDeclaration<*> -> JClass(parent, child)
        is CallableDeclaration<*> -> JMethod(parent, child)
        is EnumConstantDeclaration -> JEnumConstant(parent, child)
        is Parameter -> JParameter(parent, child)
        is AnnotationExpr -> JAnnotation(parent, child)
        is LiteralExpr -> JLiteral(parent, child)
        is MethodCallExpr -> JCall(parent, child)
        else -> if (child is VariableDeclarator && child.parentNode.get() is FieldDeclaration) JField(parent, child) else JNode(parent, child)
      }.also { elements[child] = it }
    }

  internal fun range(node: Node) = node.range.get().let { TextRange(offset(it.begin.line, it.begin.column), offset(it.end.line, it.end.column) + 1) }
  private fun offset(line: Int, column: Int) = lineStarts[line - 1] + column - 1
}

/** A syntax node of a Java file. */
open class JNode<N : Node>(parent: PsiElement, val node: N) : PsiElementBase(parent) {
  val file get() = containingFile as JavaSourceFile
  override val textRange = file.range(node)
  override val children = file.wrapChildren(this, node)
  val facade get() = JavaPsiFacade.getInstance(project)
  val containingClass get() = generateSequence(parent) { it.parent }.firstOrNull { it is PsiClass } as PsiClass?
  open val annotations get() = children.filterIsInstance<PsiAnnotation>()

  fun typeOf(type: com.github.javaparser.ast.type.Type) = facade.elementFactory.psiType(type, this)

  /** Written modifiers, and those that interface members have unwritten. */
  open fun hasModifierProperty(name: String): Boolean {
    val written = ((if (node is VariableDeclarator) node.parentNode.get() else node) as? NodeWithModifiers<*>)?.modifiers.orEmpty().map { it.keyword.asString() }
    val implicit = containingClass?.isInterface == true && (node.parentNode.get() is TypeDeclaration<*> || node is VariableDeclarator)
    return name in written || implicit && (name == PsiModifier.PUBLIC && PsiModifier.PRIVATE !in written || name == PsiModifier.STATIC && this !is PsiMethod)
  }
}

class JClass(parent: PsiElement, node: TypeDeclaration<*>) : JNode<TypeDeclaration<*>>(parent, node), PsiClass {
  override val name: String = node.nameAsString
  override val qualifiedName
    get() = when (val p = parent) {
      is PsiClass -> p.qualifiedName?.let { "$it.$name" }
      is JavaSourceFile -> if (p.packageName.isEmpty()) name else "${p.packageName}.$name"
      else -> null
    }
  override val isEnum get() = node is EnumDeclaration
  override val isInterface get() = node is AnnotationDeclaration || (node as? ClassOrInterfaceDeclaration)?.isInterface == true
  override val supers
    get() = listOfNotNull((node as? NodeWithExtends<*>)?.extendedTypes, (node as? NodeWithImplements<*>)?.implementedTypes).flatten()
      .mapNotNull { PsiTypesUtil.getPsiClass(typeOf(it)) }
  override val methods get() = children.filterIsInstance<PsiMethod>()
  override val fields get() = children.flatMap { listOf(it) + if ((it as? JNode<*>)?.node is FieldDeclaration) it.children else emptyList() }.filterIsInstance<PsiField>()
  override val innerClasses get() = children.filterIsInstance<PsiClass>()
}

class JMethod(parent: PsiElement, node: CallableDeclaration<*>) : JNode<CallableDeclaration<*>>(parent, node), PsiMethod {
  override val name: String = node.nameAsString
  override val isConstructor get() = node is ConstructorDeclaration
  override val parameters get() = children.filterIsInstance<PsiParameter>()
  override val returnType get() = (node as? MethodDeclaration)?.let { typeOf(it.type) }
  override fun findSuperMethods() = superMethodsOf(this)
}

class JParameter(parent: PsiElement, node: Parameter) : JNode<Parameter>(parent, node), PsiParameter {
  override val name: String = node.nameAsString
  override val type get() = typeOf(node.type).let { if (node.isVarArgs) PsiArrayType(it) else it }
}

class JField(parent: PsiElement, node: VariableDeclarator) : JNode<VariableDeclarator>(parent, node), PsiField {
  override val name: String = node.nameAsString
  override val type get() = typeOf(node.type)
  override val annotations get() = parent!!.children.filterIsInstance<PsiAnnotation>()
}

class JEnumConstant(parent: PsiElement, node: EnumConstantDeclaration) : JNode<EnumConstantDeclaration>(parent, node), PsiEnumConstant {
  override val name: String = node.nameAsString
  override val type get() = PsiClassType(containingClass?.qualifiedName ?: "", { containingClass }, emptyArray())
  override fun hasModifierProperty(name: String) = name == PsiModifier.PUBLIC || name == PsiModifier.STATIC
}

class JAnnotation(parent: PsiElement, node: AnnotationExpr) : JNode<AnnotationExpr>(parent, node), PsiAnnotation {
  override val qualifiedName get() = resolveClassName(node.nameAsString, this, facade) ?: node.nameAsString
  override fun findAttributeValue(name: String) = when (node) {
    is SingleMemberAnnotationExpr -> if (name == "value") file.psi(node.memberValue) else null
    is NormalAnnotationExpr -> node.pairs.firstOrNull { it.nameAsString == name }?.let { file.psi(it.value) }
    else -> null
  }
}

class JLiteral(parent: PsiElement, node: LiteralExpr) : JNode<LiteralExpr>(parent, node), PsiLiteralExpression {
  override val value get() = (node as? StringLiteralExpr)?.asString() ?: (node as? TextBlockLiteralExpr)?.asString()
}

class JCall(parent: PsiElement, node: MethodCallExpr) : JNode<MethodCallExpr>(parent, node) {
  val methodName: String = node.nameAsString
  val arguments get() = node.arguments.map { file.psi(it) }
  val receiverClass: PsiClass?
    get() = when (val scope = node.scope.orElse(null)) {
      null, is ThisExpr -> containingClass
      is NameExpr -> PsiTypesUtil.getPsiClass(variableType(scope.nameAsString)) ?: findClass(scope.nameAsString)
      is FieldAccessExpr -> if (scope.scope is ThisExpr) PsiTypesUtil.getPsiClass(fieldType(scope.nameAsString)) else findClass(scope.toString())
      else -> null
    }

  private fun findClass(name: String) = resolveClassName(name, this, facade)?.let { facade.findClass(it, GlobalSearchScope.allScope(project)) }

  private fun variableType(name: String): PsiType? {
    var n = node.parentNode.orElse(null)
    while (n != null && n !is TypeDeclaration<*>) {
      (n as? NodeWithParameters<*>)?.parameters?.firstOrNull { it.nameAsString == name }?.let { return (file.psi(it) as PsiParameter).type }
      (n as? BlockStmt)?.statements.orEmpty().mapNotNull { (it as? ExpressionStmt)?.expression as? VariableDeclarationExpr }
        .flatMap { it.variables }.firstOrNull { it.nameAsString == name }?.let { return typeOf(it.type) }
      n = n.parentNode.orElse(null)
    }
    return fieldType(name)
  }

  private fun fieldType(name: String): PsiType? {
    fun find(c: PsiClass): PsiField? = c.fields.firstOrNull { it.name == name } ?: c.supers.firstNotNullOfOrNull(::find)
    return generateSequence(containingClass) { it.containingClass }.firstNotNullOfOrNull(::find)?.type
  }
}

/** The annotation and attribute name whose value (or one of its array's) is [element]. */
fun annotationAttributeOf(element: PsiElement): Pair<PsiAnnotation, String>? {
  val e = element.parent!!.let { if ((it as? JNode<*>)?.node is ArrayInitializerExpr) it.parent!! else it }
  val pair = (e as? JNode<*>)?.node as? MemberValuePair
  return if (e is PsiAnnotation) e to "value" else (e.parent as? PsiAnnotation)?.takeIf { pair != null }?.let { it to pair!!.nameAsString }
}

/** Looks in [context]'s enclosing and nested classes, the imports, the package, java.lang, then takes [name] as qualified. */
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

/** The methods of the nearest supers that [method] overrides (same name and parameter types). */
fun superMethodsOf(method: PsiMethod): Array<PsiMethod> {
  fun overridable(m: PsiMethod) = !m.hasModifierProperty(PsiModifier.STATIC) && !m.hasModifierProperty(PsiModifier.PRIVATE)
  fun signature(m: PsiMethod) = m.name + m.parameters.map { it.type.getCanonicalText().substringBefore('<').substringAfterLast('.') }
  if (method.isConstructor || !overridable(method)) return emptyArray()
  val key = signature(method)
  val seen = HashSet<PsiClass>()
  fun find(c: PsiClass): List<PsiMethod> = c.supers.filter(seen::add).flatMap { s -> s.methods.filter { signature(it) == key && overridable(it) }.ifEmpty { find(s) } }
  return method.containingClass?.let(::find).orEmpty().toTypedArray()
}

/** [default] when a class that [read] needs is missing from the libraries. */
private inline fun <T> safe(default: T, read: () -> T): T =
  try { read() } catch (e: LinkageError) { default } catch (e: TypeNotPresentException) { default }

class ClassFile(project: Project, file: VirtualFile?, cls: Class<*>) : PsiFileBase(project, file, "", JavaFileType, "JAVA"), PsiJavaFile {
  override val packageName: String = cls.packageName
  override val classes = listOf<PsiClass>(RClass(this, cls))
  override val children get() = classes
  override val isValid get() = true
  override fun create(text: String) = this
}

/** An element of a library class, read by reflection; it has no text nor annotations. */
abstract class RElement(parent: PsiElement, private val modifiers: Int) : PsiElementBase(parent), PsiModifierListOwner {
  val facade get() = JavaPsiFacade.getInstance(project)
  override val textRange get() = TextRange(0, 0)
  val containingClass get() = parent as? PsiClass
  override val annotations get() = emptyList<PsiAnnotation>()
  override fun hasModifierProperty(name: String) = name in Modifier.toString(modifiers).split(' ')

  /** The generic type, else the erased one. */
  fun typeOf(raw: Class<*>, generic: () -> java.lang.reflect.Type): PsiType =
    try { facade.elementFactory.createTypeFromText(safe(raw.typeName) { generic().typeName }, null) }
    catch (e: IncorrectOperationException) { facade.elementFactory.createTypeFromText(raw.typeName, null) }
}

class RClass(parent: PsiElement, cls: Class<*>) : RElement(parent, cls.modifiers), PsiClass {
  override val name: String = cls.simpleName
  override val qualifiedName: String? = cls.canonicalName
  override val isEnum = cls.isEnum
  override val isInterface = cls.isInterface
  override val supers by lazyList { (listOfNotNull(cls.superclass) + cls.interfaces).map { facade.libraryClass(it) } }
  override val methods by lazyList { cls.declaredMethods.filter { !it.isSynthetic && !it.isBridge }.map { RMethod(this, it) } }
  override val fields by lazyList { cls.declaredFields.filter { !it.isSynthetic }.map { if (it.isEnumConstant) REnumConstant(this, it) else RField(this, it) } }
  override val innerClasses by lazyList { cls.declaredClasses.map { facade.libraryClass(it) } }

  private fun <T> lazyList(read: () -> List<T>) = lazy { safe(emptyList(), read) }
}

class RMethod(parent: PsiClass, method: java.lang.reflect.Method) : RElement(parent, method.modifiers), PsiMethod {
  override val name: String = method.name
  override val isConstructor get() = false
  override val parameters by lazy { method.parameters.map { RParameter(this, it) } }
  override val returnType by lazy { typeOf(method.returnType) { method.genericReturnType } }
  override fun findSuperMethods() = superMethodsOf(this)
}

class RParameter(parent: PsiElement, parameter: java.lang.reflect.Parameter) : RElement(parent, parameter.modifiers), PsiParameter {
  override val name: String = parameter.name
  override val type by lazy { typeOf(parameter.type) { parameter.parameterizedType } }
}

open class RField(parent: PsiClass, field: java.lang.reflect.Field) : RElement(parent, field.modifiers), PsiField {
  override val name: String = field.name
  override val type by lazy { typeOf(field.type) { field.genericType } }
}

class REnumConstant(parent: PsiClass, field: java.lang.reflect.Field) : RField(parent, field), PsiEnumConstant
