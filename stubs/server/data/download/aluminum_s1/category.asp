<!-- Stands in for the shop's aluminum frame categories: category_list of category (name, code). -->
<aluminum>
  <category_list>
    <category><name>Basic</name><code>AL_BASIC</code></category>
    <category><name>Wide</name><code>AL_WIDE</code></category>
  </category_list>
</aluminum>
