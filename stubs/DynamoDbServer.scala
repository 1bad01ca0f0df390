// Stand-in for Amazon DynamoDB, which this machine lacks: a small HTTP server on 127.0.0.1 that speaks the
// AWS JSON 1.0 protocol the spark-dynamodb connector uses, keeps the items in memory and answers DescribeTable
// and Scan (segments, Limit and LastEvaluatedKey, ProjectionExpression, FilterExpression, ConsumedCapacity).
// Every table is keyed by the HASH attribute Rowkey; items are put in-process with put.
package stubs

import java.net.InetSocketAddress

import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.sun.net.httpserver.{HttpExchange, HttpServer}

import scala.collection.JavaConverters._
import scala.collection.mutable

object DynamoDbServer {
  private val mapper = new ObjectMapper()
  private val tables = mutable.LinkedHashMap[String, mutable.ArrayBuffer[ObjectNode]]()
  private val Key = "Rowkey"

  private class Fault(val kind: String, message: String) extends Exception(message)

  /** Adds an item of string attributes. */
  def put(table: String, item: (String, String)*): Unit = synchronized {
    val node = mapper.createObjectNode()
    item.foreach { case (name, value) => node.putObject(name).put("S", value) }
    tables.getOrElseUpdate(table, mutable.ArrayBuffer()) += node
  }

  /** Starts the server on a free port and returns its endpoint. */
  def start(): String = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", (exchange: HttpExchange) => {
      val (status, body) = try {
        val request = mapper.readTree(exchange.getRequestBody)
        (200, exchange.getRequestHeaders.getFirst("X-Amz-Target").stripPrefix("DynamoDB_20120810.") match {
          case "DescribeTable" => describeTable(request)
          case "Scan" => scan(request)
          case other => throw new Fault("UnknownOperationException", s"$other is not served here")
        })
      } catch {
        case fault: Fault =>
          (400, mapper.createObjectNode().put("__type", "com.amazonaws.dynamodb.v20120810#" + fault.kind)
            .put("message", fault.getMessage))
      }
      val bytes = mapper.writeValueAsBytes(body)
      exchange.getResponseHeaders.set("Content-Type", "application/x-amz-json-1.0")
      exchange.sendResponseHeaders(status, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    server.start()
    s"http://127.0.0.1:${server.getAddress.getPort}"
  }

  private def items(request: JsonNode): Seq[ObjectNode] = synchronized {
    val name = request.path("TableName").asText
    tables.getOrElse(name, throw new Fault("ResourceNotFoundException", s"Requested resource not found: Table: $name not found")).toList
  }

  /**
   * Counts the characters of names and string values, whereas DynamoDB sizes an item by the UTF-8
   * bytes of its attribute names and values.
   */
  private def size(item: JsonNode): Int =
    item.fields.asScala.map(field => field.getKey.length + field.getValue.elements.next.asText.length).sum

  private def describeTable(request: JsonNode): JsonNode = {
    val all = items(request)
    val response = mapper.createObjectNode()
    val table = response.putObject("Table")
      .put("TableName", request.path("TableName").asText)
      .put("TableStatus", "ACTIVE")
      .put("ItemCount", all.size)
      .put("TableSizeBytes", all.map(size).sum)
    table.putArray("KeySchema").addObject().put("AttributeName", Key).put("KeyType", "HASH")
    table.putArray("AttributeDefinitions").addObject().put("AttributeName", Key).put("AttributeType", "S")
    table.putObject("ProvisionedThroughput").put("ReadCapacityUnits", 0).put("WriteCapacityUnits", 0)
    response
  }

  private def scan(request: JsonNode): JsonNode = {
    val total = request.path("TotalSegments").asInt(1)
    // Splits items into segments by their position modulo TotalSegments, whereas DynamoDB splits a
    // table into segments by the hash of its key.
    val segment = items(request).zipWithIndex.collect { case (item, i) if i % total == request.path("Segment").asInt(0) => item }
    val from = Option(request.get("ExclusiveStartKey")).map(key => segment.indexWhere(_.get(Key) == key.get(Key)) + 1).getOrElse(0)
    // Pages end only at Limit; DynamoDB also ends a Scan page after reading 1 MB, which this stub
    // never does.
    val page = segment.slice(from, from + request.path("Limit").asInt(Int.MaxValue))
    val names = request.path("ExpressionAttributeNames").fields.asScala.map(e => e.getKey -> e.getValue.asText).toMap
    val values = request.path("ExpressionAttributeValues").fields.asScala.map(e => e.getKey -> e.getValue).toMap
    val filter = Option(request.get("FilterExpression")).map(_.asText)
    val projection = Option(request.get("ProjectionExpression")).map(_.asText.split(",").map(_.trim).map(n => names.getOrElse(n, n)).toSet)

    val response = mapper.createObjectNode()
    val found = response.putArray("Items")
    page.filter(item => filter.forall(new Condition(_, names, values).holds(item))).foreach { item =>
      found.add(projection.fold(item)(keep => item.deepCopy().retain(keep.asJava)))
    }
    response.put("Count", found.size).put("ScannedCount", page.size)
    if (from + page.size < segment.size) response.putObject("LastEvaluatedKey").set[JsonNode](Key, page.last.get(Key))
    response.putObject("ConsumedCapacity").put("TableName", request.path("TableName").asText)
      .put("CapacityUnits", math.ceil(page.map(size).sum / 4096.0) / 2)
    response
  }

  /** A condition expression, evaluated against one item: comparisons, IN, the functions attribute_exists,
   *  attribute_not_exists and begins_with, NOT, AND, OR and parentheses, with DynamoDB's precedence. */
  private class Condition(expression: String, names: Map[String, String], values: Map[String, JsonNode]) {
    private val tokens = """#\w+|:\w+|<>|<=|>=|[=<>(),]|[A-Za-z_]\w*""".r.findAllIn(expression).toVector
    private var at = 0
    private var item: JsonNode = _

    def holds(candidate: JsonNode): Boolean = {
      at = 0
      item = candidate
      val result = or()
      if (at != tokens.size) throw new Fault("ValidationException", s"Invalid FilterExpression: $expression")
      result
    }

    private def peek = if (at < tokens.size) tokens(at) else ""
    private def next(): String = { at += 1; tokens.lift(at - 1).getOrElse("") }
    private def expect(token: String): Unit =
      if (next() != token) throw new Fault("ValidationException", s"Invalid FilterExpression, $token expected: $expression")

    private def or(): Boolean = { var r = and(); while (peek.equalsIgnoreCase("OR")) { next(); r = and() | r }; r }
    private def and(): Boolean = { var r = not(); while (peek.equalsIgnoreCase("AND")) { next(); r = not() & r }; r }
    private def not(): Boolean = if (peek.equalsIgnoreCase("NOT")) { next(); !not() } else primary()

    private def primary(): Boolean = peek.toLowerCase match {
      case "(" =>
        next()
        val r = or()
        expect(")")
        r
      case function @ ("attribute_exists" | "attribute_not_exists" | "begins_with") =>
        next()
        expect("(")
        val path = operand()
        val r = function match {
          case "attribute_exists" => path.isDefined
          case "attribute_not_exists" => path.isEmpty
          case _ =>
            expect(",")
            val prefix = operand()
            path.exists(p => p.has("S") && prefix.exists(x => x.has("S") && p.get("S").asText.startsWith(x.get("S").asText)))
        }
        expect(")")
        r
      case _ =>
        val left = operand()
        next().toUpperCase match {
          case "IN" =>
            expect("(")
            var r = false
            do r = compare(left, operand()).contains(0) | r while (next() == ",")
            r
          case op =>
            val c = compare(left, operand())
            op match {
              case "=" => c.contains(0)
              case "<>" => !c.contains(0)
              case "<" => c.exists(_ < 0)
              case "<=" => c.exists(_ <= 0)
              case ">" => c.exists(_ > 0)
              case ">=" => c.exists(_ >= 0)
              case _ => throw new Fault("ValidationException", s"Invalid FilterExpression, operator $op: $expression")
            }
        }
    }

    private def operand(): Option[JsonNode] = next() match {
      case value if value.startsWith(":") => values.get(value)
      case name => Option(item.get(names.getOrElse(name, name)))
    }

    // Strings and numbers are ordered; other types are only equal or not.
    private def compare(a: Option[JsonNode], b: Option[JsonNode]): Option[Int] = for {
      x <- a
      y <- b
      kind = x.fieldNames.next
      if y.has(kind)
      c <- kind match {
        case "S" => Some(x.get(kind).asText.compareTo(y.get(kind).asText))
        case "N" => Some(new java.math.BigDecimal(x.get(kind).asText).compareTo(new java.math.BigDecimal(y.get(kind).asText)))
        case _ => if (x == y) Some(0) else None
      }
    } yield c
  }
}
