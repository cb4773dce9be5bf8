// Stand-in of the host IDE's API.
package com.intellij.psi

import com.github.javaparser.*
import com.github.javaparser.ast.*
import com.github.javaparser.ast.body.*
import com.github.javaparser.ast.comments.Comment
import com.github.javaparser.ast.expr.*
import com.github.javaparser.ast.nodeTypes.*
import com.github.javaparser.ast.type.*
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.patterns.ElementPattern
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTypesUtil
import com.intellij.util.*
import org.jetbrains.uast.*
import java.nio.file.Path
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

class JavaPsiFacade private constructor(val project: Project) {
  val elementFactory get() = this
  private val loaded = ConcurrentHashMap<String, Any>()
  private val libraryClasses = ConcurrentHashMap<Class<*>, PsiClass>()

  fun findClass(qualifiedName: String, scope: GlobalSearchScope): PsiClass? {
    val name = qualifiedName.replace('$', '.')
    return findTopLevel(name, scope)
      ?: findClass(name.substringBeforeLast('.', "").ifEmpty { return null }, scope)?.innerClasses?.firstOrNull { it.name == name.substringAfterLast('.') }
  }

  private fun findTopLevel(fqn: String, scope: GlobalSearchScope): PsiClass? {
    // Roots whose path contains '!' (jar roots) are skipped, so in this stub library classes are
    // found only through project.libraryClassLoader by reflection below, unlike the IDE, which
    // reads them from class files.
    for (root in scope.roots.filter { '!' !in it.path }) {
      val file = root.findFileByRelativePath(fqn.replace('.', '/') + ".java") ?: continue
      (PsiManager.getInstance(project).findFile(file) as? PsiJavaFile)?.classes?.firstOrNull { it.qualifiedName == fqn }?.let { return it }
    }
    val cls = loaded.getOrPut(fqn) { runCatching { Class.forName(fqn, false, project.libraryClassLoader) }.getOrNull() ?: Unit } as? Class<*> ?: return null
    return classEntry(cls).let { if (it == null || it in scope) libraryClass(cls) else null }
  }

  private fun classEntry(cls: Class<*>) = cls.protectionDomain?.codeSource?.location?.let {
    VirtualFile.jarRoot(Path.of(it.toURI())).findFileByRelativePath(cls.name.replace('.', '/') + ".class")
  }

  fun libraryClass(cls: Class<*>): PsiClass = libraryClasses.getOrPut(cls) {
    safe(null) { cls.declaringClass }?.let { RClass(libraryClass(it), cls) } ?: ClassFile(project, classEntry(cls), cls).classes[0]
  }

  fun findPackage(qualifiedName: String) = PsiPackage(project, qualifiedName).takeIf {
    GlobalSearchScope.allRoots(project).any { it.findFileByRelativePath(qualifiedName.replace('.', '/'))?.isDirectory == true }
  }

  fun createTypeFromText(text: String, context: PsiElement?) =
    psiType(try { StaticJavaParser.parseType(text) } catch (e: ParseProblemException) { throw IncorrectOperationException(text) }, context)

  fun psiType(type: Type, context: PsiElement?): PsiType = when (type) {
    is ArrayType -> PsiArrayType(psiType(type.componentType, context))
    is WildcardType -> type.extendedType.map { PsiWildcardType(psiType(it, context), true) }
      .orElse(PsiWildcardType(type.superType.map { psiType(it, context) }.orElse(null), false))
    is ClassOrInterfaceType -> {
      val name = type.nameWithScope.replace('$', '.')
      val fqn = resolveClassName(name, context) ?: name
      PsiClassType(fqn, { findClass(fqn, GlobalSearchScope.allScope(project)) }, type.typeArguments.orElse(NodeList()).map { psiType(it, context) }.toTypedArray())
    }
    else -> PsiPrimitiveType(type.asString())
  }

  fun resolveClassName(name: String, context: PsiElement?): String? {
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
    return candidates.map { it + rest }.firstOrNull { findClass(it, GlobalSearchScope.allScope(project)) != null }
  }

  companion object {
    private val KEY = Key.create<JavaPsiFacade>("JavaPsiFacade")
    /**
     * The java parser is registered only when this companion is initialized, so in this stub
     * PsiManager.findFile gives null for .java files until JavaPsiFacade has been touched, unlike
     * the IDE, which needs no such step.
     */
    init { PsiManager.parsers["java"] = { project, file -> JavaSourceFile(project, file, file.readText()) } }
    fun getInstance(project: Project) = synchronized(project) { project.getUserData(KEY) ?: JavaPsiFacade(project).also { project.putUserData(KEY, it) } }
  }
}

private val PsiElement.facade get() = JavaPsiFacade.getInstance(project)

fun uastInjectionHostReferenceProvider(provider: (UExpression, PsiLanguageInjectionHost) -> Array<PsiReference>) = object : PsiReferenceProvider() {
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext) =
    provider(element.toUElement() as UExpression, element as PsiLanguageInjectionHost)
}

fun PsiReferenceRegistrar.registerUastReferenceProvider(pattern: ElementPattern<out UElement>, provider: PsiReferenceProvider, priority: Double) =
  registerReferenceProvider(object : ElementPattern<PsiElement> {
    override fun accepts(o: Any?, context: ProcessingContext) = pattern.accepts((o as? PsiElement).toUElement(), context)
  }, provider, priority)

object JavaFileType : FileType("JAVA", "java")

class JavaSourceFile(project: Project, file: VirtualFile?, text: String) : PsiFileBase(project, file, text, JavaFileType, "JAVA"), PsiJavaFile {
  // Source that fails to parse gives a null unit and so a file with no children, classes or
  // package, unlike the IDE, which still builds a tree with error elements.
  private val unit = JavaParser(ParserConfiguration().setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17)).parse(text).result.orElse(null)
  private val lineStarts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
  private val elements = IdentityHashMap<Node, PsiElement>()
  override val children = unit?.let { wrapChildren(this, it) }.orEmpty()
  override val classes get() = children.filterIsInstance<PsiClass>()
  override val packageName = unit?.packageDeclaration?.orElse(null)?.nameAsString.orEmpty()
  val imports get() = unit?.imports.orEmpty().filter { !it.isStatic }
  override fun create(text: String) = JavaSourceFile(project, virtualFile, text)
  fun psi(node: Node) = elements[node]

  fun wrapChildren(parent: PsiElement, node: Node): List<PsiElement> =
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

  fun range(node: Node) = node.range.get().let { TextRange(offset(it.begin), offset(it.end) + 1) }
  private fun offset(position: Position) = lineStarts[position.line - 1] + position.column - 1
}

open class JNode<N : Node>(parent: PsiElement, val node: N) : PsiElementBase(parent) {
  val file get() = containingFile as JavaSourceFile
  override val textRange = file.range(node)
  override val children = file.wrapChildren(this, node)
  val name get() = (node as? NodeWithSimpleName<*>)?.nameAsString
  val containingClass get() = generateSequence(parent) { it.parent }.filterIsInstance<PsiClass>().firstOrNull()
  open val annotations get() = children.filterIsInstance<PsiAnnotation>()
  fun typeOf(type: Type) = facade.psiType(type, this)

  /**
   * Only public and static count as implicit for interface members here; the IDE also reports
   * interface fields as final and abstract interface methods as abstract, which this stub answers
   * false unless they are written.
   */
  open fun hasModifierProperty(name: String): Boolean {
    val written = ((if (node is VariableDeclarator) node.parentNode.get() else node) as? NodeWithModifiers<*>)?.modifiers.orEmpty().map { it.keyword.asString() }
    val implicit = containingClass?.isInterface == true && (node.parentNode.get() is TypeDeclaration<*> || node is VariableDeclarator)
    return name in written || implicit && (name == PsiModifier.PUBLIC && PsiModifier.PRIVATE !in written || name == PsiModifier.STATIC && this !is PsiMethod)
  }
}

class JClass(parent: PsiElement, node: TypeDeclaration<*>) : JNode<TypeDeclaration<*>>(parent, node), PsiClass {
  override val qualifiedName get() = when (val p = parent) {
    is PsiClass -> p.qualifiedName?.let { "$it.$name" }
    is JavaSourceFile -> if (p.packageName.isEmpty()) name else "${p.packageName}.$name"
    else -> null
  }
  override val isEnum get() = node is EnumDeclaration
  override val isInterface get() = node is AnnotationDeclaration || (node as? ClassOrInterfaceDeclaration)?.isInterface == true
  override val supers get() = listOfNotNull((node as? NodeWithExtends<*>)?.extendedTypes, (node as? NodeWithImplements<*>)?.implementedTypes).flatten()
    .mapNotNull { PsiTypesUtil.getPsiClass(typeOf(it)) }
  override val methods get() = children.filterIsInstance<PsiMethod>()
  override val fields get() = children.flatMap { if ((it as? JNode<*>)?.node is FieldDeclaration) it.children else listOf(it) }.filterIsInstance<PsiField>()
  override val innerClasses get() = children.filterIsInstance<PsiClass>()
}

class JMethod(parent: PsiElement, node: CallableDeclaration<*>) : JNode<CallableDeclaration<*>>(parent, node), PsiMethod {
  override val isConstructor get() = node is ConstructorDeclaration
  override val parameters get() = children.filterIsInstance<PsiParameter>()
  override val returnType get() = (node as? MethodDeclaration)?.let { typeOf(it.type) }
  override fun findSuperMethods() = superMethodsOf(this)
}

class JParameter(parent: PsiElement, node: Parameter) : JNode<Parameter>(parent, node), PsiParameter {
  override val type get() = typeOf(node.type).let { if (node.isVarArgs) PsiArrayType(it) else it }
}

class JField(parent: PsiElement, node: VariableDeclarator) : JNode<VariableDeclarator>(parent, node), PsiField {
  override val type get() = typeOf(node.type)
  override val annotations get() = parent!!.children.filterIsInstance<PsiAnnotation>()
}


class JEnumConstant(parent: PsiElement, node: EnumConstantDeclaration) : JNode<EnumConstantDeclaration>(parent, node), PsiEnumConstant {
  override val type get() = PsiClassType(containingClass?.qualifiedName ?: "", { containingClass }, emptyArray())
}

class JAnnotation(parent: PsiElement, node: AnnotationExpr) : JNode<AnnotationExpr>(parent, node), PsiAnnotation {
  override val qualifiedName get() = facade.resolveClassName(node.nameAsString, this) ?: node.nameAsString
  override fun findAttributeValue(name: String) = when (node) {
    is SingleMemberAnnotationExpr -> if (name == "value") file.psi(node.memberValue) else null
    is NormalAnnotationExpr -> node.pairs.firstOrNull { it.nameAsString == name }?.let { file.psi(it.value) }
    else -> null
  }
}

class JLiteral(parent: PsiElement, node: LiteralExpr) : JNode<LiteralExpr>(parent, node), PsiLiteralExpression {
  /**
   * Only string literals have a value in this stub; numeric, char and boolean literals give null,
   * where the IDE gives the boxed constant.
   */
  override val value get() = (node as? StringLiteralExpr)?.asString()
}

class JCall(parent: PsiElement, node: MethodCallExpr) : JNode<MethodCallExpr>(parent, node) {
  val methodName: String = node.nameAsString
  val arguments get() = node.arguments.map { file.psi(it) }
  val receiverClass get() = when (val scope = node.scope.orElse(null)) {
    null, is ThisExpr -> containingClass
    is NameExpr -> PsiTypesUtil.getPsiClass(generateSequence(parent) { it.parent }.filterIsInstance<PsiMethod>().firstOrNull()?.parameters
      ?.firstOrNull { it.name == scope.nameAsString }?.type ?: localType(scope.nameAsString) ?: fieldType(scope.nameAsString))
    else -> null
  }

  private fun localType(name: String) = node.findAncestor(CallableDeclaration::class.java).orElse(null)
    ?.findFirst(VariableDeclarator::class.java) { it.nameAsString == name }?.orElse(null)?.let { typeOf(it.type) }

  private fun fieldType(name: String): PsiType? {
    fun find(c: PsiClass): PsiField? = c.fields.firstOrNull { it.name == name } ?: c.supers.firstNotNullOfOrNull(::find)
    return generateSequence(containingClass) { it.containingClass }.firstNotNullOfOrNull(::find)?.type
  }
}

fun annotationAttributeOf(element: PsiElement): Pair<PsiAnnotation, String>? {
  val e = element.parent.let { if ((it as? JNode<*>)?.node is ArrayInitializerExpr) it?.parent else it }
  val pair = (e as? JNode<*>)?.node as? MemberValuePair ?: return (e as? PsiAnnotation)?.to("value")
  return (e.parent as? PsiAnnotation)?.to(pair.nameAsString)
}

fun superMethodsOf(method: PsiMethod): Array<PsiMethod> {
  fun overridable(m: PsiMethod) = !m.hasModifierProperty(PsiModifier.STATIC) && !m.hasModifierProperty(PsiModifier.PRIVATE)
  // Parameter types are compared by erased simple name with no generic substitution, so this stub
  // does not treat foo(String) as overriding foo(T) from a generic super, which the IDE's
  // findSuperMethods finds.
  fun signature(m: PsiMethod) = m.name + m.parameters.map { it.type.getCanonicalText().substringBefore('<').substringAfterLast('.') }
  if (method.isConstructor || !overridable(method)) return emptyArray()
  val seen = HashSet<PsiClass>()
  fun find(c: PsiClass): List<PsiMethod> = c.supers.filter(seen::add).flatMap { s -> s.methods.filter { signature(it) == signature(method) && overridable(it) }.ifEmpty { find(s) } }
  return method.containingClass?.let(::find).orEmpty().toTypedArray()
}

private inline fun <T> safe(default: T, read: () -> T) = try { read() } catch (e: LinkageError) { default } catch (e: TypeNotPresentException) { default }

class ClassFile(project: Project, file: VirtualFile?, cls: Class<*>) : PsiFileBase(project, file, "", JavaFileType, "JAVA"), PsiJavaFile {
  override val packageName: String = cls.packageName
  override val classes = listOf<PsiClass>(RClass(this, cls))
  override val children get() = classes
  override val isValid = true
  override fun create(text: String) = this
}

abstract class RElement(parent: PsiElement, val name: String, private val modifiers: Int) : PsiElementBase(parent), PsiModifierListOwner {
  override val textRange get() = TextRange(0, 0)
  val containingClass get() = parent as? PsiClass
  /**
   * Classes and members read by reflection report no annotations in this stub, while the IDE shows
   * annotations stored in class files.
   */
  override val annotations get() = emptyList<PsiAnnotation>()
  override fun hasModifierProperty(name: String) = name in java.lang.reflect.Modifier.toString(modifiers).split(' ')

  fun typeOf(raw: Class<*>, generic: () -> java.lang.reflect.Type) = with(facade) {
    try { createTypeFromText(safe(raw.typeName) { generic().typeName }, null) } catch (e: IncorrectOperationException) { createTypeFromText(raw.typeName, null) }
  }
}

class RClass(parent: PsiElement, cls: Class<*>) : RElement(parent, cls.simpleName, cls.modifiers), PsiClass {
  override val qualifiedName: String? = cls.canonicalName
  override val isEnum = cls.isEnum
  override val isInterface = cls.isInterface
  override val supers by lazyList { (listOfNotNull(cls.superclass) + cls.interfaces).map { facade.libraryClass(it) } }
  /**
   * Only declared methods are listed, so constructors are left out here, while PsiClass.getMethods
   * in the IDE includes them, as JClass.methods does for source.
   */
  override val methods by lazyList { cls.declaredMethods.filter { !it.isSynthetic && !it.isBridge }.map { RMethod(this, it) } }
  override val fields by lazyList { cls.declaredFields.filter { !it.isSynthetic }.map { if (it.isEnumConstant) REnumConstant(this, it) else RField(this, it) } }
  override val innerClasses by lazyList { cls.declaredClasses.map { facade.libraryClass(it) } }
  private fun <T> lazyList(read: () -> List<T>) = lazy { safe(emptyList(), read) }
}

class RMethod(parent: PsiClass, method: java.lang.reflect.Method) : RElement(parent, method.name, method.modifiers), PsiMethod {
  override val isConstructor = false
  override val parameters by lazy { method.parameters.map { RParameter(this, it) } }
  override val returnType by lazy { typeOf(method.returnType) { method.genericReturnType } }
  override fun findSuperMethods() = superMethodsOf(this)
}

class RParameter(parent: PsiElement, parameter: java.lang.reflect.Parameter) : RElement(parent, parameter.name, parameter.modifiers), PsiParameter {
  override val type by lazy { typeOf(parameter.type) { parameter.parameterizedType } }
}

open class RField(parent: PsiClass, field: java.lang.reflect.Field) : RElement(parent, field.name, field.modifiers), PsiField {
  override val type by lazy { typeOf(field.type) { field.genericType } }
}

class REnumConstant(parent: PsiClass, field: java.lang.reflect.Field) : RField(parent, field), PsiEnumConstant
